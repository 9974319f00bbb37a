// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.IChatComponent;
import standin.Record;

/** The chat box. Each line shown is recorded as "chat: formatted text", with " [click: ACTION value]" when clickable. */
public class GuiNewChat extends Gui {

    private final Minecraft mc;

    public GuiNewChat(Minecraft mc) {
        this.mc = mc;
    }

    /** printChatMessage */
    public void func_146227_a(IChatComponent component) {
        func_146234_a(component, 0);
    }

    /** printChatMessageWithOptionalDeletion: a non-zero id replaces the earlier line with that id */
    public void func_146234_a(IChatComponent component, int id) {
        StringBuilder line = new StringBuilder("chat: ").append(component.func_150254_d());
        for (IChatComponent part : component) {
            ClickEvent click = part.func_150256_b().func_150235_h();
            if (click != null) {
                line.append(" [click: ").append(click.func_150669_a()).append(' ')
                        .append(click.func_150668_b()).append(']');
                break;
            }
        }
        Record.add(line.toString());
    }
}
