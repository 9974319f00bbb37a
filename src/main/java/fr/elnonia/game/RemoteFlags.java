package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The flags, badges, verified cheaters, latest version and heights sent by
 * the Lookout API. Refreshed on a timer, served as-is.
 */
final class RemoteFlags {

    /**
     * 10 minutes = 600,000 ms.
     */
    private static final long REFRESH_MS = 10 * 60_000;

    private final LookoutApi api;
    private final Executor executor;

    private volatile Map<String, Boolean> flags = Collections.emptyMap();
    private volatile Map<String, String> badges = Collections.emptyMap();
    private volatile Map<String, String> cheaters = Collections.emptyMap();
    private volatile String latest;
    private volatile Map<String, Integer> heights = Collections.emptyMap();
    /**
     * Starts at 0, so the first refresh always fetches.
     */
    private volatile long lastRefresh;

    RemoteFlags(LookoutApi api, Executor executor) {
        this.api = api;
        this.executor = executor;
    }

    /** Unknown flags count as allowed. */
    boolean allowed(String flag) {
        Boolean value = flags.get(flag);
        return value == null || value;
    }

    void refresh() {
        long now = System.currentTimeMillis();
        if (now - lastRefresh < REFRESH_MS) return;
        // Set before the fetch, so a failed fetch still waits the full 10 minutes before the next
        // try.
        lastRefresh = now;
        // Each map is replaced as a whole through a volatile field, so readers see either the old
        // map or the new one.
        executor.execute(() -> {
            LookoutApi.Remote fresh = api.remote();
            // An empty flag map is treated as a bad reply: flags, cheaters and
            // heights keep their previous values. Badges are kept when empty,
            // the latest version when missing.
            if (!fresh.flags.isEmpty()) flags = fresh.flags;
            if (!fresh.badges.isEmpty()) badges = fresh.badges;
            if (!fresh.flags.isEmpty()) cheaters = fresh.cheaters;
            if (fresh.latest != null) latest = fresh.latest;
            if (!fresh.flags.isEmpty()) heights = fresh.heights;
        });
    }

    /** The verified cheat for this name, or null. */
    String verifiedCheat(String name) {
        // Cheater names are keyed in lower case.
        return name == null ? null : cheaters.get(name.toLowerCase(Locale.ROOT));
    }

    Map<String, Integer> heights() {
        return heights;
    }

    /** Latest version reported, or null. */
    String latest() {
        return latest;
    }

    /** The badge for this player, if any. */
    String badge(UUID uuid) {
        // Badges are keyed by the UUID without dashes.
        return badges.get(uuid.toString().replace("-", ""));
    }
}
