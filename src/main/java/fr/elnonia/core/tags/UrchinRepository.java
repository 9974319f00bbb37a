package fr.elnonia.core.tags;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Urchin lookups, keyed by uuid: asked at most once at a time per uuid and
 * refreshed only every half hour, run on a background executor, never
 * raising into the caller.
 *
 * When the key changes, nothing already fetched under the old one is kept;
 * with no key no request is ever made.
 */
public final class UrchinRepository {
    /** How long a fetched answer is trusted before it is asked again. */
    static final long FRESH_MS = 30L * 60L * 1000L;
    /** A failure is remembered this long, so a down service is not hammered. */
    static final long RETRY_MS = 2L * 60L * 1000L;

    public interface Clock {
        long nowMillis();
    }

    /** The immutable outcome of one fetch. */
    private static final class Entry {
        final List<UrchinTag> tags;
        final long at;

        Entry(List<UrchinTag> tags, long at) {
            this.tags = tags;
            this.at = at;
        }
    }

    private final UrchinApi api;
    private final Executor executor;
    private final Clock clock;

    private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();
    private final Map<String, Long> failed = new ConcurrentHashMap<String, Long>();
    /**
     * putIfAbsent on this map makes queuing atomic, so two callers never queue the same uuid.
     */
    private final Map<String, Boolean> pending = new ConcurrentHashMap<String, Boolean>();

    /** The current key; empty means Urchin is off and nothing is requested. */
    private volatile String key = "";
    /**
     * Set when the service rejects {@link #key}. Nothing more is asked until
     * another key is used.
     */
    private volatile boolean keyRefused;
    /** Set on the first successful lookup with this key. */
    private volatile boolean worked;

    public UrchinRepository(UrchinApi api, Executor executor, Clock clock) {
        this.api = api;
        this.executor = executor;
        this.clock = clock;
    }

    /**
     * Adopts a key. A different key forgets every answer and failure: tags
     * fetched under another identity must not show under this one.
     */
    public void useKey(String newKey) {
        String trimmed = newKey == null ? "" : newKey.trim();
        if (trimmed.equals(key)) {
            return;
        }
        key = trimmed;
        keyRefused = false;
        worked = false;
        // pending is not cleared here: each queued task removes its own mark when it ends.
        cache.clear();
        failed.clear();
    }

    /** True once the current key was rejected; the display stays off. */
    public boolean keyRefused() {
        return keyRefused;
    }

    /** True once a lookup with the current key succeeded. */
    public boolean worked() {
        return worked;
    }

    /** Whether Urchin should be asked at all. */
    public boolean enabled() {
        return !key.isEmpty() && !keyRefused;
    }

    /** True while any of these uuids has no answer yet and no recent failure. */
    public boolean waitingFor(Collection<String> uuids) {
        if (!enabled()) {
            return false;
        }
        long now = clock.nowMillis();
        for (String uuid : uuids) {
            // Any cached entry counts, even a stale one. Only uuids never answered keep the caller
            // waiting.
            if (cache.containsKey(uuid)) {
                continue;
            }
            Long failedAt = failed.get(uuid);
            if (failedAt != null && now - failedAt < RETRY_MS) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** Requests the given uuids, no-op without a key. */
    public void request(Collection<String> uuids) {
        if (!enabled()) {
            return;
        }
        long now = clock.nowMillis();
        // A fresh set replaces the old one, so a queued task sees either the whole old set or the
        // whole new one.
        wanted = new HashSet<String>(uuids);
        for (String uuid : uuids) {
            Entry cached = cache.get(uuid);
            // Answers younger than 1,800,000 ms are reused. Failures younger than 120,000 ms are
            // not retried yet.
            if (cached != null && now - cached.at < FRESH_MS) {
                continue;
            }
            Long failedAt = failed.get(uuid);
            if (failedAt != null && now - failedAt < RETRY_MS) {
                continue;
            }
            if (pending.putIfAbsent(uuid, Boolean.TRUE) != null) {
                continue;
            }
            // Captured now, so the lookup uses the key that was current when it was queued.
            final String requestKey = key;
            executor.execute(() -> {
                try {
                    // The key may have changed while queued: the answer then
                    // belongs to an identity nobody looks at any more.
                    if (!requestKey.equals(key) || keyRefused || !wanted.contains(uuid)) {
                        return;
                    }
                    UrchinApi.Result result = api.tags(uuid, requestKey);
                    // Checked again once answered: the key may have changed while asking.
                    if (!requestKey.equals(key)) {
                        return;
                    }
                    if (result.invalidKey) {
                        keyRefused = true;
                        return;
                    }
                    // A success leaves any old failure mark in place. The cache is checked before
                    // failures everywhere, so the success wins.
                    cache.put(uuid, new Entry(result.tags, clock.nowMillis()));
                    worked = true;
                } catch (IOException | RuntimeException failure) {
                    if (requestKey.equals(key)) failed.put(uuid, clock.nowMillis());
                } finally {
                    // This runs on every path, early returns included. A mark left behind would
                    // block that uuid for good.
                    pending.remove(uuid);
                }
            });
        }
    }

    /** What the last {@link #request} asked for: queued lookups outside it are skipped. */
    private volatile Set<String> wanted = Collections.emptySet();

    /** The latest known tags for a uuid; empty before the fetch lands. */
    public List<UrchinTag> tags(String uuid) {
        if (!enabled()) {
            return Collections.emptyList();
        }
        Entry e = cache.get(uuid);
        // A stale entry is still returned until a newer fetch replaces it.
        return e == null ? Collections.<UrchinTag>emptyList() : e.tags;
    }
}
