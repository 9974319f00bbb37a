/*
 * Checks ThreatScorer as built by LookoutConfig: Bed Wars stats go through index bands and bumps
 * set by the preset, flags set floors that only raise a level, and other modes use WLR bands.
 */
package fr.elnonia.core.threat;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.ModeStats;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThreatScorerTest {

    /**
     * Known stats with all three flags false, so only the numbers decide.
     */
    private static ThreatInput stats(int star, double fkdr, double wlr, Integer ws) {
        return new ThreatInput(true, star, fkdr, wlr, ws, false, false, false);
    }

    @Test
    void indexBandsAndBumpsFollowThePreset() {
        LookoutConfig config = new LookoutConfig();
        ThreatScorer casual = config.scorer();
        // 100 stars at 5.0 fkdr is an index of 2500.
        assertEquals(ThreatLevel.MEDIUM, casual.score(stats(100, 5.0, 1.0, null)));
        // 1000 stars at 1.0 fkdr is just enough for MEDIUM; 999 stays LOW, and a winstreak of 14
        // adds no bump.
        assertEquals(ThreatLevel.MEDIUM, casual.score(stats(1000, 1.0, 1.0, 0)));
        assertEquals(ThreatLevel.LOW, casual.score(stats(999, 1.0, 1.0, 14)));
        // WLR and winstreak bumps stack.
        assertEquals(ThreatLevel.HIGH, casual.score(stats(100, 1.0, 5.0, 15)));
        config.threatPreset = "SWEAT";
        // Under SWEAT even 100 stars at 5.0 fkdr with WLR 5 and a winstreak of 15 score LOW.
        assertEquals(ThreatLevel.LOW, config.scorer().score(stats(100, 5.0, 5.0, 15)));
    }

    @Test
    void floorsOnlyRaiseTheLevel() {
        LookoutConfig config = new LookoutConfig();
        config.nickLevel = "medium";
        ThreatScorer s = config.scorer();
        // With nickLevel medium, a nicked player without stats gets MEDIUM, while strong stats
        // keep their EXTREME.
        assertEquals(ThreatLevel.MEDIUM, s.score(new ThreatInput(false, 0, 0, 0, null, true, false, false)));
        assertEquals(ThreatLevel.EXTREME, s.score(new ThreatInput(true, 3000, 9, 9, 99, true, false, false)));
        // Each of the other two flags sets its own floor: HIGH over weak stats, EXTREME without
        // stats.
        assertEquals(ThreatLevel.HIGH, s.score(new ThreatInput(true, 10, 0.5, 0.2, null, false, false, true)));
        assertEquals(ThreatLevel.EXTREME, s.score(new ThreatInput(false, 0, 0, 0, null, false, true, false)));
        // An empty lobby rates UNKNOWN.
        assertEquals(ThreatLevel.UNKNOWN, ThreatScorer.lobby(Arrays.<ThreatLevel>asList()));
    }

    @Test
    void otherModesUseWlrBands() {
        ThreatScorer s = new LookoutConfig().scorer();
        ModeStats m = new ModeStats();
        m.wlr = 1.2;
        // The same WLR of 1.2 lands in different bands per mode, and 5000 duel wins lift it to
        // HIGH.
        assertEquals(ThreatLevel.HIGH, s.scoreMode(GameMode.SKYWARS, m, false, false, false));
        assertEquals(ThreatLevel.MEDIUM, s.scoreMode(GameMode.DUELS, m, false, false, false));
        m.wins = 5000;
        assertEquals(ThreatLevel.HIGH, s.scoreMode(GameMode.DUELS, m, false, false, false));
        // Null mode stats give UNKNOWN.
        assertEquals(ThreatLevel.UNKNOWN, s.scoreMode(GameMode.DUELS, null, false, false, false));
    }
}
