package fr.elnonia.core.lobby;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.PlayerResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Cache des résultats de stats et vérification Mojang pour les joueurs du lobby.
 *
 * clientTtl : fréquence max d'une lecture d'un joueur (5 min).
 */
public final class StatsRepository {

    /**
     * 5 × 60 × 1000 = 300000 ms. Successful and not-found results are re-read once older than
     * this. Other failures wait for their own retry delay instead.
     */
    static final long CLIENT_TTL_MS = 5L * 60L * 1000L;
    /** Délai de relance après échec, doublé à chaque échec jusqu'au maximum. */
    static final long RETRY_MIN_MS = 15L * 1000L;
    /**
     * Backoff after repeated failures goes 15 s, 30 s, 60 s, then stays at 60 s.
     */
    static final long RETRY_MAX_MS = 60L * 1000L;

    /** Écart minimum entre deux lancements de batch (évite la rafale de connexions). */
    static final long MIN_GAP_MS = 750L;

    public interface Clock { long nowMillis(); }

    /**
     * 72 h = 259200000 ms. Captures this old or older are neither written by snapshot nor read
     * back by restore.
     */
    public static final long DISK_MAX_AGE_MS = 72L * 60L * 60L * 1000L;
    static final int DISK_MAX_ENTRIES = 3000;

    /**
     * Never modified after creation; every update replaces the whole entry in the map.
     */
    private static final class Entry {
        final PlayerResult result;
        final long at;
        final long retryDelayMs;
        Entry(PlayerResult result, long at, long retryDelayMs) {
            this.result = result;
            this.at = at;
            this.retryDelayMs = retryDelayMs;
        }
    }

    private final LookoutApi api;
    private final MojangNames mojang;
    private final Executor executor;
    private final Clock clock;
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    private final Map<String, NickDetector.MojangCheck> mojangChecks =
            new ConcurrentHashMap<String, NickDetector.MojangCheck>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> mojangInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Half of Long.MIN_VALUE, so now - lastLaunch cannot overflow and the first request is always
     * allowed to launch.
     */
    private volatile long lastLaunch = Long.MIN_VALUE / 2;
    private volatile boolean dirty;

    public StatsRepository(LookoutApi api, MojangNames mojang, Executor executor, Clock clock) {
        this.api = api;
        this.mojang = mojang;
        this.executor = executor;
        this.clock = clock;
    }

    /** Programme lecture + vérification Mojang — jamais bloquant depuis le tick. */
    public void request(Collection<LobbyPlayer> players) {
        long now = clock.nowMillis();
        // Inside the gap, expired players are not queued. They stay expired and are picked up by a
        // later request call.
        boolean mayLaunch = now - lastLaunch >= MIN_GAP_MS;
        List<String> due = new ArrayList<String>();
        for (final LobbyPlayer p : players) {
            String key = key(p.uuid);
            Entry e = entries.get(key);
            // Échec : relance après le délai de retry, pas après le TTL complet.
            boolean expired = e == null
                || ((e.result.isOk() || e.result.isNotFound())
                    && now - e.at > CLIENT_TTL_MS)
                || (!e.result.isOk() && !e.result.isNotFound()
                    && now - e.at > e.retryDelayMs);
            // inFlight.add fails for a key already being fetched, so a player is never in two
            // batches at once.
            if (expired && mayLaunch && inFlight.add(key)) due.add(key);
            // On ne vérifie Mojang QUE pour les joueurs dont le résultat est « unavailable ».
            if (e != null && PlayerResult.UNAVAILABLE.equals(e.result.status))
                checkMojang(p);
        }
        // The launch is stamped only when something was queued, so an idle call does not delay the
        // next batch.
        if (!due.isEmpty()) lastLaunch = now;
        for (int i = 0; i < due.size(); i += 16) {
            // Copied because subList is a view of due. For example, 40 due keys give batches of
            // 16, 16 and 8.
            final List<String> batch = new ArrayList<String>(due.subList(i, Math.min(due.size(), i + 16)));
            executor.execute(new Runnable() {
                public void run() { fetch(batch); }
            });
        }
    }

    /**
     * Runs on the executor. Keys missing from the answer keep their entry and stay expired, so
     * they are asked again later. inFlight is released even if the api call throws.
     */
    private void fetch(List<String> batch) {
        try {
            Map<String, PlayerResult> results = api.players(batch);
            long now = clock.nowMillis();
            for (String key : batch) {
                PlayerResult r = results.get(key);
                Entry previous = entries.get(key);
                boolean busy = r != null && "rate_limited".equals(r.reason);
                // A rate_limited answer, or no earlier failure, restarts the delay at 15 s. Each
                // further failure doubles the previous delay, up to 60 s.
                long retry = busy || previous == null || previous.result.isOk() || previous.result.isNotFound()
                    ? RETRY_MIN_MS : Math.min(RETRY_MAX_MS, previous.retryDelayMs * 2L);
                // With retry 15 s, at becomes now - 285 s, so the old good result expires exactly
                // 15 s later.
                if (r != null && !r.isOk() && !r.isNotFound() && previous != null && previous.result.isOk()) {
                    // Garde l'ancien bon résultat, mais le fait expirer après le délai de retry.
                    entries.put(key, new Entry(previous.result, now - CLIENT_TTL_MS + retry, retry));
                } else if (r != null) {
                    entries.put(key, new Entry(r, now, retry));
                    // Only a success makes a new disk capture worthwhile.
                    if (r.isOk()) dirty = true;
                }
            }
        } finally { inFlight.removeAll(batch); }
    }

    /**
     * Keyed by the lowercased name, the same key mojang(name) reads. A null answer is not stored,
     * so the name is checked again on a later request.
     */
    private void checkMojang(final LobbyPlayer p) {
        final String name = p.name.toLowerCase();
        if (mojangChecks.containsKey(name) || !mojangInFlight.add(name)) return;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    NickDetector.MojangCheck check = mojang.check(p.name);
                    if (check != null) mojangChecks.put(name, check);
                } finally { mojangInFlight.remove(name); }
            }
        });
    }

    /** Recherche par pseudo : vérifie Mojang puis les stats de l'UUID trouvé. */
    public void lookupName(final String name, final NameCallback callback) {
        // Both calls block, so everything runs on the executor and the callback comes from that
        // thread. The last argument is false only when Mojang said no account holds the name.
        executor.execute(new Runnable() {
            public void run() {
                NickDetector.MojangCheck check = mojang.check(name);
                if (check == null || !check.exists || check.uuid == null) {
                    callback.done(name, null, null, check == null);
                    return;
                }
                String key = key(check.uuid);
                Entry cached = entries.get(key);
                // Anything other than a fresh cached success triggers a direct one-key read that
                // skips MIN_GAP_MS and inFlight.
                PlayerResult r = cached != null && cached.result.isOk()
                    && clock.nowMillis() - cached.at < CLIENT_TTL_MS
                    ? cached.result
                    : api.players(Collections.singletonList(key)).get(key);
                if (r != null && r.isOk()) {
                    // Failures from this lookup are not stored and leave the retry backoff
                    // untouched.
                    entries.put(key, new Entry(r, clock.nowMillis(), RETRY_MIN_MS));
                    dirty = true;
                }
                callback.done(name, check.uuid, r, true);
            }
        });
    }

    public PlayerResult result(UUID uuid) {
        Entry e = entries.get(key(uuid));
        return e == null ? null : e.result;
    }

    public NickDetector.MojangCheck mojang(String name) {
        return mojangChecks.get(name.toLowerCase());
    }

    /** Captures à persister sur disque, avec leur horodatage. */
    public static final class StoredResult {
        public PlayerResult result;
        public long at;
        StoredResult() {}
        public StoredResult(PlayerResult result, long at) { this.result = result; this.at = at; }
    }

    /** Instantané des stats pour la persistance disque (plus récentes d'abord, bornées). */
    public Map<String, StoredResult> snapshot() {
        // Cleared before copying, so a success stored during the copy sets it again for the next
        // save.
        dirty = false;
        long now = clock.nowMillis();
        List<Map.Entry<String, Entry>> ok = new ArrayList<Map.Entry<String, Entry>>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (!e.getValue().result.isOk()) continue;
            if (now - e.getValue().at >= DISK_MAX_AGE_MS) continue;
            ok.add(e);
        }
        Collections.sort(ok, new Comparator<Map.Entry<String, Entry>>() {
            public int compare(Map.Entry<String, Entry> a, Map.Entry<String, Entry> b) {
                // Newest first, so beyond 3000 entries the oldest captures are dropped.
                return Long.compare(b.getValue().at, a.getValue().at);
            }
        });
        Map<String, StoredResult> out = new LinkedHashMap<String, StoredResult>();
        for (Map.Entry<String, Entry> e : ok) {
            if (out.size() >= DISK_MAX_ENTRIES) break;
            out.put(e.getKey(), new StoredResult(e.getValue().result, e.getValue().at));
        }
        return out;
    }

    public boolean dirty() { return dirty; }

    /** Pré-remplit le cache (démarrage, avant la 1ère capture). */
    public void restore(Map<String, StoredResult> stored) {
        if (stored == null) return;
        long now = clock.nowMillis();
        for (Map.Entry<String, StoredResult> e : stored.entrySet()) {
            StoredResult s = e.getValue();
            // Must have the form key() produces: 32 lowercase hex digits.
            if (e.getKey() == null || !e.getKey().matches("[0-9a-f]{32}")) continue;
            if (s == null || s.result == null || !s.result.isOk()) continue;
            // Ignore les captures trop vieilles ou datées dans le futur.
            if (now - s.at >= DISK_MAX_AGE_MS || s.at > now) continue;
            // Mutates the stored object. A restored entry older than the TTL counts as expired at
            // once and is re-read, while result() keeps returning it meanwhile.
            s.result.stale = true;
            // N'écrase pas une entrée déjà présente en mémoire.
            if (!entries.containsKey(e.getKey()))
                entries.put(e.getKey(), new Entry(s.result, s.at, RETRY_MIN_MS));
        }
    }

    /**
     * inFlight and mojangInFlight are kept. Fetches still running will store their answers after
     * the clear.
     */
    public void clear() {
        entries.clear();
        mojangChecks.clear();
    }

    static String key(UUID uuid) {
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        return uuid.toString().replace("-", "");
    }

    public interface NameCallback {
        void done(String name, UUID uuid, PlayerResult result, boolean exists);
    }
}
