// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

/** Literal chat text (it may hold its own section-sign codes). */
public class ChatComponentText extends ChatComponentStyle {

    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }
}
