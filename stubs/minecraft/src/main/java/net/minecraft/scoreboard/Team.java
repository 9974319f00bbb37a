// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.scoreboard;

public abstract class Team {

    /** isSameTeam */
    public boolean func_142054_a(Team other) {
        return other != null && this == other;
    }

    /** getRegisteredName: the team's id */
    public abstract String func_96661_b();

    /** getNameTagVisibility */
    public abstract EnumVisible func_178770_i();

    public enum EnumVisible {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
    }
}
