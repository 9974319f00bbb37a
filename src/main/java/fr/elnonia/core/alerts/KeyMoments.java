/*
 * Records up to 60 timed game events in arrival order and picks at most three of them as deciding
 * moments. deciding() first takes the first bed event, the last final death (or else the last
 * death), and the first team elimination (or else the last mate final). Any free slots are then
 * filled from mate finals, final deaths and deaths in recording order, and the result is sorted by
 * time.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class KeyMoments {

    private static final int MAX = 60;

    public enum Kind { BED, DEATH, FINAL_DEATH, MATE_FINAL, TEAM_OUT }

    public static final class Moment {
        public final int seconds;
        public final Kind kind;
        public final String who;
        public final String by;

        Moment(int seconds, Kind kind, String who, String by) {
            this.seconds = seconds;
            this.kind = kind;
            this.who = who;
            this.by = by;
        }

        public String clock() {
            // For example, 125 seconds gives "2:05".
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        }
    }

    private final List<Moment> all = new ArrayList<>();

    public void clear() {
        all.clear();
    }

    public void add(int seconds, Kind kind, String who, String by) {
        // Null kinds and events past the 60th are dropped silently; negative times are clamped to
        // 0.
        if (kind == null || all.size() >= MAX) return;
        all.add(new Moment(Math.max(0, seconds), kind, who, by));
    }

    public List<Moment> all() {
        return Collections.unmodifiableList(all);
    }

    public List<Moment> deciding() {
        List<Moment> out = new ArrayList<>();
        addIf(out, first(Kind.BED));
        Moment death = last(Kind.FINAL_DEATH);
        addIf(out, death != null ? death : last(Kind.DEATH));
        Moment teamOut = first(Kind.TEAM_OUT);
        addIf(out, teamOut != null ? teamOut : last(Kind.MATE_FINAL));
        for (Kind k : new Kind[]{Kind.MATE_FINAL, Kind.FINAL_DEATH, Kind.DEATH}) {
            for (Moment m : all) if (out.size() < 3 && m.kind == k) addIf(out, m);
        }
        Collections.sort(out, new Comparator<Moment>() {
            public int compare(Moment a, Moment b) {
                // Collections.sort is stable, so moments at the same second keep the order they
                // were picked in.
                return a.seconds - b.seconds;
            }
        });
        return out;
    }

    private static void addIf(List<Moment> out, Moment m) {
        // Moment does not override equals, so contains compares references; this stops the fill
        // loop from re-adding a moment that was already picked.
        if (m != null && out.size() < 3 && !out.contains(m)) out.add(m);
    }

    private Moment first(Kind k) {
        for (Moment m : all) if (m.kind == k) return m;
        return null;
    }

    private Moment last(Kind k) {
        Moment found = null;
        for (Moment m : all) if (m.kind == k) found = m;
        return found;
    }
}
