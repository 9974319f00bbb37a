/*
 * Immutable snapshot of one player's stats and flags, read by ThreatScorer.score; the of factory
 * turns a possibly null BedwarsStats record into hasStats false instead of real zeros.
 */
package fr.elnonia.core.threat;

import fr.elnonia.core.stats.BedwarsStats;

/** Everything needed to rate one player. */
public final class ThreatInput {

    public final boolean hasStats;
    public final int star;
    public final double fkdr;
    public final double wlr;
    /**
     * Boxed so that null can mean no known winstreak; score then skips the winstreak bump.
     */
    public final Integer winstreak;
    public final boolean nicked;
    public final boolean confirmedCheater;
    public final boolean reported;

    public ThreatInput(boolean hasStats, int star, double fkdr, double wlr, Integer winstreak,
                       boolean nicked, boolean confirmedCheater, boolean reported) {
        this.hasStats = hasStats;
        this.star = star;
        this.fkdr = fkdr;
        this.wlr = wlr;
        this.winstreak = winstreak;
        this.nicked = nicked;
        this.confirmedCheater = confirmedCheater;
        this.reported = reported;
    }

    public static ThreatInput of(BedwarsStats s, boolean nicked, boolean cheater, boolean reported) {
        if (s == null) {
            // The zeros are only fillers, because score reads no stat field once hasStats is
            // false.
            return new ThreatInput(false, 0, 0.0, 0.0, null, nicked, cheater, reported);
        }
        return new ThreatInput(true, s.star, s.fkdr, s.wlr, s.winstreak, nicked, cheater, reported);
    }
}
