// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.scoreboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objectives, scores and teams as the server sent them. Private state: scoreObjectives (name to
 * objective), entitiesScoreObjectives (entry to its scores), objectiveDisplaySlots (0 list,
 * 1 sidebar, 2 below name), teams (name to team), teamMemberships (entry to team).
 */
public class Scoreboard {

    private final Map<String, ScoreObjective> scoreObjectives = new HashMap<String, ScoreObjective>();
    private final Map<String, Map<ScoreObjective, Score>> entitiesScoreObjectives =
            new HashMap<String, Map<ScoreObjective, Score>>();
    private final ScoreObjective[] objectiveDisplaySlots = new ScoreObjective[19];
    private final Map<String, ScorePlayerTeam> teams = new HashMap<String, ScorePlayerTeam>();
    private final Map<String, ScorePlayerTeam> teamMemberships = new HashMap<String, ScorePlayerTeam>();

    /** getObjectiveInDisplaySlot */
    public ScoreObjective func_96539_a(int slot) {
        return objectiveDisplaySlots[slot];
    }

    /** getPlayersTeam: the team an entry belongs to, or null */
    public ScorePlayerTeam func_96509_i(String name) {
        return teamMemberships.get(name);
    }

    /** getObjectivesForEntity: the entry's scores by objective (made empty when it has none) */
    public Map<ScoreObjective, Score> func_96510_d(String name) {
        Map<ScoreObjective, Score> scores = entitiesScoreObjectives.get(name);
        if (scores == null) {
            scores = new HashMap<ScoreObjective, Score>();
            entitiesScoreObjectives.put(name, scores);
        }
        return scores;
    }

    /** getSortedScores: the objective's scores, lowest points first */
    public Collection<Score> func_96534_i(ScoreObjective objective) {
        List<Score> out = new ArrayList<Score>();
        for (Map<ScoreObjective, Score> scores : entitiesScoreObjectives.values()) {
            Score score = scores.get(objective);
            if (score != null) out.add(score);
        }
        Collections.sort(out, new Comparator<Score>() {
            @Override
            public int compare(Score a, Score b) {
                if (a.func_96652_c() != b.func_96652_c()) return a.func_96652_c() < b.func_96652_c() ? -1 : 1;
                return b.func_96653_e().compareToIgnoreCase(a.func_96653_e());
            }
        });
        return out;
    }
}
