package fr.elnonia.core.net;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table des pings de joueurs reçus d'ailleurs, gardés 5 min.
 */
public final class SharedPings {

    /**
     * 300000 ms, used for both PINGS and ASKED.
     */
    private static final long KEEP_MS = 5L * 60L * 1000L;

    /** uuid → { ms, date }. */
    private static final Map<UUID, long[]> PINGS = new ConcurrentHashMap<UUID, long[]>();

    private SharedPings() {}

    /** Retient un ping reçu, s'il est dans (0, 2000] ms. */
    public static void put(UUID uuid, int ms, long now) {
        // A value out of range is dropped and leaves any stored ping in place.
        if (uuid == null || ms <= 0 || ms > 2000) return;
        PINGS.put(uuid, new long[]{ms, now});
    }

    /** Le ping de ce joueur si la table le connaît encore, sinon -1. */
    public static int get(UUID uuid, long now) {
        long[] v = uuid == null ? null : PINGS.get(uuid);
        if (v == null) return -1;
        // Expired pings are removed only when read.
        if (now - v[1] > KEEP_MS) {
            PINGS.remove(uuid, v);
            return -1;
        }
        return (int) v[0];
    }

    /** Vrai si la question a été posée pour cet uuid il y a moins de 5 min. */
    public static boolean askedRecently(UUID uuid, long now) {
        // ASKED entries are never removed; only their age is compared.
        long[] v = uuid == null ? null : ASKED.get(uuid);
        return v != null && now - v[0] < KEEP_MS;
    }

    /** uuid → { date de la demande }. */
    private static final Map<UUID, long[]> ASKED = new ConcurrentHashMap<UUID, long[]>();

    public static void asked(UUID uuid, long now) {
        if (uuid != null) ASKED.put(uuid, new long[]{now});
    }

    /**
     * Le ping à afficher : celui du serveur s'il est supérieur à 1, sinon celui de la table
     * s'il est connu, sinon celui du serveur.
     */
    public static int shown(UUID uuid, int serverMs, long now) {
        // A server value of 0 or 1 counts as no measurement. For example, serverMs 1 shows a
        // shared 80, or shows 1 if there is no shared ping.
        if (serverMs > 1) return serverMs;
        int shared = get(uuid, now);
        return shared > 0 ? shared : serverMs;
    }
}
