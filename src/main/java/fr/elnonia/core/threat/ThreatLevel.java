package fr.elnonia.core.threat;

/**
 * How dangerous a player is, with the colour code used to show it.
 */
public enum ThreatLevel {
    /**
     * Declaration order is the ranking: bump and atLeast compare ordinals, so reordering changes
     * every comparison.
     */
    UNKNOWN('7'), LOW('a'), MEDIUM('e'), HIGH('6'), EXTREME('c');

    public final char colorCode;

    ThreatLevel(char colorCode) {
        this.colorCode = colorCode;
    }

    /** One step higher, capped at EXTREME, holding UNKNOWN. */
    public ThreatLevel bump() {
        if (this == EXTREME || this == UNKNOWN) {
            return this;
        }
        // One step up the declaration order, e.g. MEDIUM becomes HIGH.
        return values()[ordinal() + 1];
    }

    /** The higher of the two. */
    public ThreatLevel atLeast(ThreatLevel other) {
        // Because UNKNOWN ranks lowest, any known level wins over it.
        return other.ordinal() > ordinal() ? other : this;
    }
}
