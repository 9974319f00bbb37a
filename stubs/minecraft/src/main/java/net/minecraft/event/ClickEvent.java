// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.event;

/** What clicking a chat component does. */
public class ClickEvent {

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action func_150669_a() {
        return action;
    }

    /** getValue */
    public String func_150668_b() {
        return value;
    }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE
    }
}
