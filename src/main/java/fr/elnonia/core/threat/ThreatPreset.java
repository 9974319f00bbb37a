/*
 * Holds the thresholds that split the star-weighted index star × fkdr² into LOW, MEDIUM, HIGH and
 * EXTREME bands, plus the WLR and winstreak at which ThreatScorer raises a level one step; named
 * chooses between the two fixed presets.
 */
package fr.elnonia.core.threat;

/**
 * A threat-policy preset: the band thresholds on the star-weighted fkdr index, and the
 * WLR / winstreak that bump the level.
 */
public final class ThreatPreset {

    public static final ThreatPreset CASUAL = new ThreatPreset("CASUAL", 1000, 5000, 20000, 5.0, 15);
    public static final ThreatPreset SWEAT = new ThreatPreset("SWEAT", 4000, 15000, 60000, 8.0, 30);

    public final String name;
    public final double t1, t2, t3;
    public final double wlrBump;
    public final int winstreakBump;

    public ThreatPreset(String name, double t1, double t2, double t3, double wlrBump, int winstreakBump) {
        if (!(t1 < t2 && t2 < t3)) {
            throw new IllegalArgumentException("thresholds must be increasing");
        }
        this.name = name;
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
        this.wlrBump = wlrBump;
        this.winstreakBump = winstreakBump;
    }

    /**
     * Exact, case-sensitive match on SWEAT; any other name, null included, gives CASUAL.
     */
    public static ThreatPreset named(String name) {
        if (SWEAT.name.equals(name)) {
            return SWEAT;
        }
        return CASUAL;
    }
}
