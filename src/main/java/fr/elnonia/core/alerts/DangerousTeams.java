/*
 * Groups lobby members by team colour, averages each team's fkdr and reports the strongest enemy
 * teams. It skips your own team, members whose team char is 0 and members with no fkdr. Teams
 * whose average is below minFkdr are dropped. Each kept team lists up to three members as "name
 * x.xx", highest fkdr first, and the result is sorted by average, highest first, then cut to two.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DangerousTeams {
    private DangerousTeams() {}

    /** One lobby member: name, team colour, and fkdr (null if unknown). */
    public static final class Member {
        final String name;
        final char team;
        final Double fkdr;

        public Member(String name, char team, Double fkdr) {
            this.name = name;
            this.team = team;
            this.fkdr = fkdr;
        }
    }

    public static final class Team {
        public final char color;
        public final double averageFkdr;
        public final List<String> top;

        Team(char color, double averageFkdr, List<String> top) {
            this.color = color;
            this.averageFkdr = averageFkdr;
            this.top = top;
        }
    }

    /**
     * The enemy teams at or above [minFkdr], most dangerous first, at most two.
     *
     * Members of your team, without a team colour or without an fkdr are skipped.
     */
    public static List<Team> find(List<Member> lobby, char yourTeam, double minFkdr) {
        // Insertion order keeps teams in first-seen order, which the stable sort below preserves
        // between equal averages.
        Map<Character, List<Member>> byTeam = new LinkedHashMap<>();
        for (Member m : lobby) {
            if (m.team == yourTeam || m.team == 0 || m.fkdr == null) continue;
            List<Member> list = byTeam.get(m.team);
            if (list == null) byTeam.put(m.team, list = new ArrayList<>());
            list.add(m);
        }
        List<Team> out = new ArrayList<>();
        for (Map.Entry<Character, List<Member>> e : byTeam.entrySet()) {
            double sum = 0;
            for (Member m : e.getValue()) sum += m.fkdr;
            // The size is at least one, since a list is only created when a member is added to it.
            double avg = sum / e.getValue().size();
            // Fkdrs 2.0, 1.0 and 3.0 average 2.0, so a minFkdr of 2.5 drops that team.
            if (avg < minFkdr) continue;
            List<Member> sorted = new ArrayList<>(e.getValue());
            Collections.sort(sorted, (a, b) -> Double.compare(b.fkdr, a.fkdr));
            List<String> top = new ArrayList<>();
            for (int i = 0; i < Math.min(3, sorted.size()); i++)
                top.add(sorted.get(i).name + " " + String.format(Locale.ROOT, "%.2f", sorted.get(i).fkdr));
            out.add(new Team(e.getKey(), avg, top));
        }
        Collections.sort(out, (a, b) -> Double.compare(b.averageFkdr, a.averageFkdr));
        return out.size() > 2 ? out.subList(0, 2) : out;
    }
}
