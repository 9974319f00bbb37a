package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Groups join lines that arrive back to back. A group of two or more names is
 * handed out once no further join has followed for GAP_MS.
 */
public final class PartyJoins {

    /**
     * How long after the last joined line the group is considered complete.
     */
    static final long GAP_MS = 250L;

    private final List<String> group = new ArrayList<>();
    /**
     * Starts far in the past so the first join clears the group. Half of Long.MIN_VALUE keeps now
     * - lastJoinAt from overflowing for ordinary clock values.
     */
    private long lastJoinAt = Long.MIN_VALUE / 2;

    public void joined(String name, long now) {
        // A join more than GAP_MS after the previous one starts a new group and discards the
        // unpolled one.
        if (now - lastJoinAt > GAP_MS) {
            group.clear();
        }
        group.add(name);
        lastJoinAt = now;
    }

    public List<String> poll(long now) {
        // A lone join is never handed out. A group is not complete at exactly GAP_MS.
        if (group.size() < 2 || now - lastJoinAt <= GAP_MS) return Collections.emptyList();
        List<String> done = new ArrayList<>(group);
        group.clear();
        return done;
    }

    public void reset() {
        group.clear();
    }

    private static final String[] TEAM = {
            "DOUBLES", "TRIPLES", "QUADS", "FOURS",
            "TEAMS", "_TWO", "_THREE", "_FOUR", "2V2", "3V3", "4V4"
    };
    private static final String[] SOLO = {
            "EIGHT_ONE", "SOLO", "1V1", "DUEL"
    };

    /**
     * Whether the next game will have two or more players per team.
     *
     * The mode key is checked first; without a decisive answer there, the
     * sidebar's mode line is used.
     */
    public static boolean teamMode(List<String> sidebar, String modeKey) {
        String m = modeKey == null ? "" : modeKey.toUpperCase(Locale.ROOT);
        if (!m.isEmpty()) {
            // TEAM is checked before SOLO, so a key matching both counts as a team mode.
            for (String t : TEAM) if (m.contains(t)) return true;
            for (String t : SOLO) if (m.contains(t)) return false;
        }
        // Only lines containing "mode" count, and the first decisive one wins. With no decisive
        // line, or a key without a decisive match, the result is false.
        for (String line : sidebar) {
            String l = line.toLowerCase(Locale.ROOT);
            if (!l.contains("mode")) continue;
            if (l.contains("doubles") || l.contains("teams") || l.contains("triples") || l.contains("quads")
                    || l.contains("3v3") || l.contains("4v4") || l.contains("2v2")) return true;
            if (l.contains("solo") || l.contains("1v1") || l.contains("duel")) return false;
        }
        return false;
    }
}
