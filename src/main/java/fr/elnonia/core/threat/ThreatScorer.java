package fr.elnonia.core.threat;

import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.ModeStats;

import java.util.Collection;

/**
 * Scores a player from stats plus flags. The index is star-weighted so a 2500★ with 1.5 fkdr
 * ranks far above a 30★ with the same fkdr.
 */
public final class ThreatScorer {

    private final ThreatPreset preset;
    private final ThreatLevel nickLevel;

    public ThreatScorer(ThreatPreset preset, ThreatLevel nickLevel) {
        this.preset = preset;
        this.nickLevel = nickLevel;
    }

    public ThreatLevel score(ThreatInput in) {
        // A confirmed cheater returns before the other flags are checked.
        if (in.confirmedCheater) {
            return ThreatLevel.EXTREME;
        }
        ThreatLevel level;
        if (!in.hasStats) {
            level = ThreatLevel.UNKNOWN;
        } else {
            // The index is star times fkdr squared. For example, 100★ with 5.0 fkdr gives 2500,
            // which is MEDIUM under CASUAL (1000 to 5000) and LOW under SWEAT (below 4000).
            double index = in.star * in.fkdr * in.fkdr;
            level = byIndex(index);
            // The WLR and winstreak bumps stack, so LOW can reach HIGH.
            if (in.wlr >= preset.wlrBump) {
                level = level.bump();
            }
            if (in.winstreak != null && in.winstreak >= preset.winstreakBump) {
                level = level.bump();
            }
        }
        // Nick and report floors only raise the level, never lower it. An UNKNOWN nicked player
        // takes nickLevel.
        if (in.nicked) {
            level = level.atLeast(nickLevel);
        }
        if (in.reported) {
            level = level.atLeast(ThreatLevel.HIGH);
        }
        return level;
    }

    /**
     * Scores one game with a per-mode band: WLR bands of 1.0 / 2.0 / 4.0 bumped by wins, and
     * SkyWars with tighter bands (0.5 / 1 / 2) and a lower win bump. The cheater/nick/report
     * floors still apply.
     */
    public ThreatLevel scoreMode(GameMode mode, ModeStats s, boolean nicked,
                                 boolean cheater, boolean reported) {
        if (cheater) {
            return ThreatLevel.EXTREME;
        }
        ThreatLevel level;
        if (s == null) {
            level = ThreatLevel.UNKNOWN;
        } else {
            final boolean sw = mode == GameMode.SKYWARS;
            final double t1 = sw ? 0.5 : 1.0;
            final double t2 = sw ? 1.0 : 2.0;
            final double t3 = sw ? 2.0 : 4.0;
            // For example, a WLR of 1.2 is HIGH in SkyWars but MEDIUM in other modes.
            level = s.wlr < t1 ? ThreatLevel.LOW : s.wlr < t2 ? ThreatLevel.MEDIUM
                    : s.wlr < t3 ? ThreatLevel.HIGH : ThreatLevel.EXTREME;
            // A high win count raises the level one step.
            if (s.wins >= (sw ? 1500 : 5000)) {
                level = level.bump();
            }
        }
        if (nicked) {
            level = level.atLeast(nickLevel);
        }
        if (reported) {
            level = level.atLeast(ThreatLevel.HIGH);
        }
        return level;
    }

    private ThreatLevel byIndex(double index) {
        // A value equal to a threshold falls into the upper band.
        if (index < preset.t1) {
            return ThreatLevel.LOW;
        }
        if (index < preset.t2) {
            return ThreatLevel.MEDIUM;
        }
        if (index < preset.t3) {
            return ThreatLevel.HIGH;
        }
        return ThreatLevel.EXTREME;
    }

    /** The highest level in the lobby. */
    public static ThreatLevel lobby(Collection<ThreatLevel> levels) {
        // An empty collection gives UNKNOWN.
        ThreatLevel max = ThreatLevel.UNKNOWN;
        for (ThreatLevel l : levels) {
            max = max.atLeast(l);
        }
        return max;
    }
}
