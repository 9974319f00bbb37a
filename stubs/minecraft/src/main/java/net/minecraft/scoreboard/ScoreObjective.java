// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.scoreboard;

/** A scoreboard objective. Private state: displayName. */
public class ScoreObjective {

    private final Scoreboard theScoreboard;
    private final String name;
    private String displayName;

    public ScoreObjective(Scoreboard scoreboard, String name) {
        this.theScoreboard = scoreboard;
        this.name = name;
        this.displayName = name;
    }

    /** getDisplayName: the title (the sidebar's heading) */
    public String func_96678_d() {
        return displayName;
    }
}
