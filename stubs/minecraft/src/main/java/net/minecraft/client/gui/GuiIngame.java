// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The in-game HUD: holds the chat box and the tab list. */
public class GuiIngame extends Gui {

    private final GuiNewChat persistantChatGUI;
    private final GuiPlayerTabOverlay overlayPlayerList;

    public GuiIngame(Minecraft mc) {
        this.persistantChatGUI = new GuiNewChat(mc);
        this.overlayPlayerList = new GuiPlayerTabOverlay(mc, this);
    }

    /** getChatGUI */
    public GuiNewChat func_146158_b() {
        return persistantChatGUI;
    }

    /** getTabList */
    public GuiPlayerTabOverlay func_175181_h() {
        return overlayPlayerList;
    }
}
