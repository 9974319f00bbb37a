package fr.elnonia.core.alerts;

import java.util.List;

/**
 * What a win or a loss is worth against the enemies' rating.
 *
 * K is twice the mean absolute value of the non-zero recent deltas, clamped to 10..100,
 * or DEFAULT_K without history. The expected score is the standard Elo formula.
 */
public final class EloStake {
    static final int DEFAULT_K = 40;

    public final int win;
    public final int loss;
    public final int chance;

    private EloStake(int win, int loss, int chance) {
        this.win = win;
        this.loss = loss;
        this.chance = chance;
    }

    public static EloStake of(double mine, double enemies, List<Integer> recent) {
        double k = DEFAULT_K;
        if (recent != null && !recent.isEmpty()) {
            double sum = 0;
            int n = 0;
            for (Integer d : recent) {
                if (d == null || d == 0) continue;
                sum += Math.abs(d);
                n++;
            }
            // For example, deltas +20 and -30 give a mean of 25, so K is 50.
            if (n > 0) k = Math.max(10, Math.min(100, 2 * sum / n));
        }
        // With equal ratings, expected is 0.5. With K = 40 that makes win 20, loss 20 and chance
        // 50.
        double expected = 1 / (1 + Math.pow(10, (enemies - mine) / 400));
        // Both stakes are at least 1, even when expected is close to 0 or 1.
        int win = (int) Math.max(1, Math.round(k * (1 - expected)));
        int loss = (int) Math.max(1, Math.round(k * expected));
        return new EloStake(win, loss, (int) Math.round(expected * 100));
    }
}
