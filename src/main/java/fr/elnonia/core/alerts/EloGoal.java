package fr.elnonia.core.alerts;

import java.util.List;

/** The sums behind an ELO rank goal. */
public final class EloGoal {
    private EloGoal() {}

    /** What a win is worth when there is no history. */
    static final int DEFAULT_WIN = 20;

    /** The typical win, from the positive ELO deltas of the recent games. */
    public static int averageWin(List<Integer> recent) {
        int sum = 0;
        int n = 0;
        if (recent != null) for (Integer d : recent) {
            if (d != null && d > 0) { sum += d; n++; }
        }
        // Only positive deltas count. For example, 15, 22 and -18 give (15 + 22) / 2 = 18.5,
        // rounded to 19.
        return n == 0 ? DEFAULT_WIN : Math.max(1, Math.round((float) sum / n));
    }

    /** How many wins cover the missing points. */
    public static int winsFor(int missing, int perWin) {
        if (missing <= 0) return 0;
        // Ceiling division, with perWin below 1 treated as 1. For example, 45 missing at 20 per
        // win needs 3 wins.
        return (missing + Math.max(1, perWin) - 1) / Math.max(1, perWin);
    }

    /** The next rank boundary above an ELO; -1 at the top, there is no next one. */
    public static int nextRankAt(int elo) {
        if (elo >= 2000) return -1;
        // For example, 1450 gives 1500 and 1999 gives 2000. A negative ELO is treated as 0, so it
        // gives 100.
        return (Math.max(0, elo) / 100 + 1) * 100;
    }

    /**
     * The position an ELO would take on a [board] of [size] places, -1 outside it.
     * The board comes as elos, in any order.
     */
    public static int position(List<Integer> board, int elo, int size) {
        int above = 0;
        for (Integer e : board) {
            // Only strictly higher ELOs count, so a tie takes the better position.
            if (e != null && e > elo) above++;
        }
        if (above >= size) return -1;
        return above + 1;
    }
}
