package fr.elnonia.core.stats;

/**
 * Result of a player lookup: either the stats, or a status telling why there are none, so that
 * a missing account and an unavailable service can be told apart.
 */
public final class PlayerResult {
    public static final String OK = "ok";
    /** The account does not exist. */
    public static final String NOT_FOUND = "not_found";
    /** The lookup failed. */
    public static final String UNAVAILABLE = "unavailable";

    public String status;
    /** Stats when status is OK; null otherwise. */
    public BedwarsStats stats;
    /** Cache age in seconds. */
    public int ageSeconds;
    /** True if the stats came from a stale cache. */
    public boolean stale;
    /** Reason when status is UNAVAILABLE. */
    public String reason;

    public boolean isOk() {
        // OK with null stats is still not usable.
        return OK.equals(status) && stats != null;
    }

    public boolean isNotFound() {
        // A null status is neither found nor not found.
        return NOT_FOUND.equals(status);
    }

    public static PlayerResult unavailable(String reason) {
        PlayerResult result = new PlayerResult();
        // stats stays null and ageSeconds 0 for an unavailable result.
        result.status = UNAVAILABLE;
        result.reason = reason;
        return result;
    }
}
