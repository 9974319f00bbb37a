package fr.elnonia.core.stats;

/** Shared ratio math. */
public final class Ratios {

    private Ratios() {}

    /** Ratio rounded to 2 decimals; a zero denominator gives the numerator. */
    public static double ratio(int numerator, int denominator) {
        double v = denominator == 0 ? numerator : (double) numerator / denominator;
        // Example: 2 over 3 gives 0.67; 5 over 0 gives 5.0.
        return Math.round(v * 100) / 100.0;
    }
}
