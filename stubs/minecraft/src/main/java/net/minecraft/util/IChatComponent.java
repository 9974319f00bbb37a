// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import java.util.List;

/** A piece of chat text with a style, followed by its siblings. Iterates over itself and them. */
public interface IChatComponent extends Iterable<IChatComponent> {

    /** setChatStyle */
    IChatComponent func_150255_a(ChatStyle style);

    /** getChatStyle (made on first use) */
    ChatStyle func_150256_b();

    /** appendText */
    IChatComponent func_150258_a(String text);

    /** appendSibling */
    IChatComponent func_150257_a(IChatComponent component);

    /** getUnformattedTextForChat: this component's own text, without its siblings. */
    String func_150261_e();

    /** getUnformattedText: the whole text without formatting codes of the styles. */
    String func_150260_c();

    /** getFormattedText: the whole text with section-sign codes for each part's style. */
    String func_150254_d();

    /** getSiblings */
    List<IChatComponent> func_150253_a();
}
