package fr.elnonia.core.stats;

import java.util.Map;

/** Sibling-mode slice of a player object (SkyWars, Duels, Bridge). */
public final class ModeStats {
    public int wins, losses;
    public double wlr;
    public int kills, deaths;
    public double kdr;
    public Integer goals;
    public Integer star;
    public Integer winstreak, bestWinstreak;

    /** Per-class duel prestige, keyed by duel class ("sumo", "no_debuff"...). */
    public Map<String, DuelTitle> titles;

    //a single title that takes precedence over the per-class map
    public DuelTitle title;

    /** The prestige of the given class, falling back to "all_modes". */
    public DuelTitle titleFor(String duelMode) {
        // A single title wins even when the map has an entry for the class.
        if (title != null) return title;
        if (titles == null) return null;
        // A null mode goes straight to the all_modes fallback, which may itself be null.
        DuelTitle t = duelMode == null ? null : titles.get(duelMode);
        return t != null ? t : titles.get(DuelTitle.ALL_MODES);
    }
}
