package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RushPlanner {

    public static final class Team {
        public final char color;
        public final int players;
        public final double averageFkdr; //-1 when we could not read a single FKDR
        public final boolean bed;
        public final double distance;    //-1 when we do not know where we stand

        Team(char color, int players, double averageFkdr, boolean bed, double distance) {
            this.color = color;
            this.players = players;
            this.averageFkdr = averageFkdr;
            this.bed = bed;
            this.distance = distance;
        }
    }

    public static final class Player {
        final char team;
        final Double fkdr; //null => we could not read it
        final double[] at; //null => no position for this one yet

        public Player(char team, Double fkdr) {
            this(team, fkdr, null);
        }

        public Player(char team, Double fkdr, double[] at) {
            this.team = team;
            this.fkdr = fkdr;
            this.at = at;
        }
    }

    private RushPlanner() {}

    public static List<Team> plan(List<Player> players, char mine, Set<Character> bedsDown) {
        return plan(players, mine, bedsDown, null);
    }

    /**
     * Orders the other teams: those with a bed first, then nearer ones when
     * their distances differ by at least SAME_DISTANCE, then lower average
     * FKDR, then fewer players. A team's distance is measured to the average
     * of its members' known positions.
     *
     * @param me our position, or null before we have one
     */
    public static List<Team> plan(List<Player> players, char mine, Set<Character> bedsDown, double[] me) {
        // Keeps teams in first-seen order. The sort is stable, so teams that compare equal keep
        // that order.
        Map<Character, List<Player>> byTeam = new LinkedHashMap<Character, List<Player>>();
        for (Player p : players) {
            // Players with no team ('\0') and our own team are left out.
            if (p.team == '\0' || p.team == mine) continue;
            List<Player> list = byTeam.get(p.team);
            if (list == null) byTeam.put(p.team, list = new ArrayList<Player>());
            list.add(p);
        }

        List<Team> out = new ArrayList<Team>();
        for (Map.Entry<Character, List<Player>> e : byTeam.entrySet()) {
            double sum = 0;
            double x = 0;
            double z = 0;
            int known = 0;
            int seen = 0;
            for (Player p : e.getValue()) {
                if (p.fkdr != null) {
                    sum += p.fkdr;
                    known++;
                }
                // Only positions of exactly {x, z} count. For example, members at (0,0) and (10,0)
                // average to (5,0), so from (5,12) the distance is 12.
                if (p.at != null && p.at.length == 2) {
                    x += p.at[0];
                    z += p.at[1];
                    seen++;
                }
            }
            // The distance is -1 unless both we and at least one member have a position. When me
            // is given, it needs at least two entries.
            double distance = me != null && seen > 0 ? Math.hypot(x / seen - me[0], z / seen - me[1]) : -1;
            out.add(new Team(e.getKey(), e.getValue().size(),
                    known == 0 ? -1 : sum / known,
                    !bedsDown.contains(e.getKey()), distance));
        }

        Collections.sort(out, new Comparator<Team>() {
            public int compare(Team a, Team b) {
                if (a.bed != b.bed) return a.bed ? -1 : 1;
                // Distances less than SAME_DISTANCE apart count as equal, so the order falls
                // through to FKDR.
                if (a.distance >= 0 && b.distance >= 0 && Math.abs(a.distance - b.distance) >= SAME_DISTANCE) {
                    return Double.compare(a.distance, b.distance);
                }
                // A team with a known distance comes before one without.
                if ((a.distance >= 0) != (b.distance >= 0)) return a.distance >= 0 ? -1 : 1;
                // An unknown FKDR sorts as 1.0, but the Team still reports -1.
                double fa = a.averageFkdr < 0 ? 1 : a.averageFkdr;
                double fb = b.averageFkdr < 0 ? 1 : b.averageFkdr;
                if (fa != fb) return Double.compare(fa, fb);
                return Integer.compare(a.players, b.players);
            }
        });
        return out;
    }

    static final double SAME_DISTANCE = 12;
}
