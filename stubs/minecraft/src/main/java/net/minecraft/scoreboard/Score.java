// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.scoreboard;

/** One entry's points in one objective. Private state: scorePoints. */
public class Score {

    private final Scoreboard theScoreboard;
    private final ScoreObjective theScoreObjective;
    private final String scorePlayerName;
    private int scorePoints;

    public Score(Scoreboard scoreboard, ScoreObjective objective, String playerName) {
        this.theScoreboard = scoreboard;
        this.theScoreObjective = objective;
        this.scorePlayerName = playerName;
    }

    /** getScorePoints */
    public int func_96652_c() {
        return scorePoints;
    }

    /** getPlayerName: the entry's name */
    public String func_96653_e() {
        return scorePlayerName;
    }
}
