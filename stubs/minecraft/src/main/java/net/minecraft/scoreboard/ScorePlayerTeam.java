// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A scoreboard team: its members' names are drawn between its prefix and suffix. Private state:
 * namePrefix, nameSuffix, nameTagVisibility, membershipSet.
 */
public class ScorePlayerTeam extends Team {

    private final Scoreboard theScoreboard;
    private final String registeredName;
    private final Set<String> membershipSet = new LinkedHashSet<String>();
    private String namePrefix = "";
    private String nameSuffix = "";
    private EnumVisible nameTagVisibility = EnumVisible.ALWAYS;

    public ScorePlayerTeam(Scoreboard scoreboard, String name) {
        this.theScoreboard = scoreboard;
        this.registeredName = name;
    }

    @Override
    public String func_96661_b() {
        return registeredName;
    }

    /** getColorPrefix */
    public String func_96668_e() {
        return namePrefix;
    }

    /** getColorSuffix */
    public String func_96663_f() {
        return nameSuffix;
    }

    @Override
    public EnumVisible func_178770_i() {
        return nameTagVisibility;
    }

    /** formatPlayerName: prefix + name + suffix, or the name alone without a team */
    public static String func_96667_a(Team team, String name) {
        if (!(team instanceof ScorePlayerTeam)) return name;
        ScorePlayerTeam t = (ScorePlayerTeam) team;
        return t.namePrefix + name + t.nameSuffix;
    }
}
