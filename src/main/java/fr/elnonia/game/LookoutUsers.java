package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.lobby.LobbyPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Who in the lobby also runs Lookout. Asked of the server and kept here;
 * a player is only shown as a user once the server has said so.
 */
final class LookoutUsers {

    /** A known non-user is asked again — they may have installed it. */
    private static final long ASK_AGAIN_MS = 5 * 60_000L;
    /** At most this many players per question. */
    private static final int MAX_PER_CALL = 200;

    private final LookoutApi api;
    private final Executor network;

    /**
     * Keys as made by key(). The set is concurrent because answers are applied on the network
     * executor while isUser reads it.
     */
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    /**
     * When each key was last put in a question. Entries are only removed after a failed answer.
     */
    private final Map<String, Long> askedAt = new ConcurrentHashMap<String, Long>();
    /**
     * Set on the calling thread and cleared on the network thread. Volatile so that a later
     * request sees the clear.
     */
    private volatile boolean asking;

    LookoutUsers(LookoutApi api, Executor network) {
        this.api = api;
        this.network = network;
    }

    /** The identity as 32 lowercase hexadecimal characters. */
    static String key(UUID uuid) {
        // For example, 123e4567-e89b-42d3-a456-426614174000 becomes
        // 123e4567e89b42d3a456426614174000.
        return uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    boolean isUser(UUID uuid) {
        return uuid != null && users.contains(key(uuid));
    }

    /** Marks or unmarks our own badge. */
    void self(UUID uuid, boolean show) {
        if (show) {
            users.add(key(uuid));
        } else {
            users.remove(key(uuid));
        }
    }

    /**
     * Asks the server about the lobby. One question at a time, and a player
     * who was asked is not asked again for {@link #ASK_AGAIN_MS}.
     */
    void request(List<LobbyPlayer> lobby) {
        // Players skipped while a question is out are picked up by a later call.
        if (asking) {
            return;
        }
        long now = System.currentTimeMillis();
        List<String> due = new ArrayList<String>();
        for (LobbyPlayer p : lobby) {
            // Spectators and identities that are not version 4 are never asked.
            if (p.spectator || p.uuid.version() != 4) {
                continue;
            }
            String k = key(p.uuid);
            Long at = askedAt.get(k);
            if (at != null && now - at < ASK_AGAIN_MS) {
                continue;
            }
            due.add(k);
            // With more than 200 players due, the rest wait for a later call.
            if (due.size() >= MAX_PER_CALL) {
                break;
            }
        }
        if (due.isEmpty()) {
            return;
        }
        // Marked before sending, so a player counts as asked even while the answer is still out.
        for (String k : due) {
            askedAt.put(k, now);
        }
        asking = true;
        // The known users stay as they are until a complete answer arrives.
        network.execute(() -> {
            try {
                Set<String> found = api.lookoutUsers(due);
                // With no answer, the marks are dropped so that these players are due again on the
                // next call.
                if (found == null) {
                    for (String member : due) {
                        askedAt.remove(member);
                    }
                    return;
                }
                // Only players in this question change. A no also removes a badge shown earlier.
                for (String member : due) {
                    if (found.contains(member)) {
                        users.add(member);
                    } else {
                        users.remove(member);
                    }
                }
            } finally {
                asking = false;
            }
        });
    }
}
