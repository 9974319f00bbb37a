// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

/** What hovering a chat component shows. */
public class HoverEvent {

    private final Action action;
    private final IChatComponent value;

    public HoverEvent(Action action, IChatComponent value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action func_150701_a() {
        return action;
    }

    /** getValue */
    public IChatComponent func_150702_b() {
        return value;
    }

    public enum Action {
        SHOW_TEXT, SHOW_ACHIEVEMENT, SHOW_ITEM, SHOW_ENTITY
    }
}
