// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import java.util.Comparator;

import com.google.common.collect.Ordering;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.WorldSettings;

/**
 * The tab list. The footer is declared before the header, as in the game (the mod reads them by
 * reflection in that order). Its entries are sorted by {@link #field_175252_a}.
 */
public class GuiPlayerTabOverlay extends Gui {

    /** Spectators last, then by team name, then by player name. */
    private static final Ordering<NetworkPlayerInfo> field_175252_a = Ordering.from(new PlayerComparator());

    private final Minecraft mc;
    private final GuiIngame guiIngame;
    /** footer */
    private IChatComponent field_175255_h;
    /** header */
    private IChatComponent field_175256_i;

    public GuiPlayerTabOverlay(Minecraft mc, GuiIngame guiIngame) {
        this.mc = mc;
        this.guiIngame = guiIngame;
    }

    static class PlayerComparator implements Comparator<NetworkPlayerInfo> {

        @Override
        public int compare(NetworkPlayerInfo a, NetworkPlayerInfo b) {
            boolean aSpec = a.func_178848_b() == WorldSettings.GameType.SPECTATOR;
            boolean bSpec = b.func_178848_b() == WorldSettings.GameType.SPECTATOR;
            if (aSpec != bSpec) return aSpec ? 1 : -1;
            int byTeam = team(a).compareTo(team(b));
            return byTeam != 0 ? byTeam : a.func_178845_a().getName().compareTo(b.func_178845_a().getName());
        }

        private static String team(NetworkPlayerInfo info) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71441_e == null) return "";
            ScorePlayerTeam team = mc.field_71441_e.func_96441_U().func_96509_i(info.func_178845_a().getName());
            return team == null ? "" : team.func_96661_b();
        }
    }
}
