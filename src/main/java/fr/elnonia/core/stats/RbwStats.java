package fr.elnonia.core.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranked Bedwars player profile.
 */
public final class RbwStats {

    public int elo;
    public String rank;
    public int weekElo;     // weekly ELO
    public int peakElo;     // peak ELO
    public int wins;        // ranked wins
    public int losses;      // ranked losses
    public int mvps;        // MVP count
    public int games;       // total ranked games
    public int streak;      // current streak
    public Integer position; // leaderboard position, null if unknown
    public List<Game> recentGames;

    /** One recent ranked match. */
    public static final class Game {
        public String gameId;
        public String map;
        public long at;
        public boolean won;
        public int eloDiff;
        public boolean mvp;
        public List<String> teammates;
        public List<String> opponents;

        /** Every player in the match, teammates and opponents. */
        public List<String> players() {
            // Built fresh on each call, teammates first; a null side counts as empty.
            List<String> all = new ArrayList<>();
            if (teammates != null) all.addAll(teammates);
            if (opponents != null) all.addAll(opponents);
            return all;
        }

        public boolean has(String name) {
            // Matches case-insensitively against both sides.
            for (String p : players()) if (p.equalsIgnoreCase(name)) return true;
            return false;
        }
    }

    /**
     * Order is the ELO ladder: index i covers i*100 to i*100+99, so inserting a name shifts every
     * threshold above it.
     */
    private static final String[] RANKS = {
            "Coal", "Iron", "Gold", "Diamond", "Emerald", "Sapphire", "Ruby", "Crystal",
            "Opal", "Amethyst", "Obsidian", "Aquamarine", "Aventurine", "Onyx", "Quartz",
            "Topaz", "Zircon", "Pearl", "Moonstone", "Celestite", "Elite"
    };

    /** Ranks move in steps of 100 ELO; everything from 2000 up is Elite. */
    public static String rankOf(int elo) {
        // Division truncates toward zero and the index is clamped: -150 gives Coal, 1999 gives
        // index 19 (Celestite), 2000 or 5000 give Elite.
        return RANKS[Math.max(0, Math.min(RANKS.length - 1, elo / 100))];
    }

    /** Minecraft colour code for the rank. */
    public static char colorOf(String rank) {
        // With no rank the cell shows grey, the same as Iron.
        if (rank == null) return '7';
        switch (rank) {
            case "Coal": case "Onyx": return '8';
            case "Iron": case "Moonstone": return '7';
            case "Gold": case "Elite": return '6';
            case "Diamond": case "Zircon": case "Celestite": return 'b';
            case "Emerald": return 'a';
            case "Aventurine": return '2';
            case "Sapphire": return '9';
            case "Ruby": return 'c';
            case "Crystal": return 'd';
            case "Amethyst": case "Obsidian": return '5';
            case "Aquamarine": return '3';
            case "Topaz": return 'e';
            // Any name not listed, including unknown ranks, falls back to white.
            case "Opal": case "Quartz": case "Pearl": default: return 'f';
        }
    }

    /** The ELO as a table cell, coloured by rank. */
    public String cell() {
        return "§" + colorOf(rank) + elo;
    }
}
