// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Shared behaviour of chat components: a style and a list of siblings. */
public abstract class ChatComponentStyle implements IChatComponent {

    protected List<IChatComponent> siblings = new ArrayList<IChatComponent>();
    private ChatStyle style;

    @Override
    public IChatComponent func_150257_a(IChatComponent component) {
        component.func_150256_b().parent = func_150256_b();
        siblings.add(component);
        return this;
    }

    @Override
    public List<IChatComponent> func_150253_a() {
        return siblings;
    }

    @Override
    public IChatComponent func_150258_a(String text) {
        return func_150257_a(new ChatComponentText(text));
    }

    @Override
    public IChatComponent func_150255_a(ChatStyle newStyle) {
        style = newStyle;
        for (IChatComponent sibling : siblings) {
            sibling.func_150256_b().parent = newStyle;
        }
        return this;
    }

    @Override
    public ChatStyle func_150256_b() {
        if (style == null) {
            style = new ChatStyle();
            for (IChatComponent sibling : siblings) {
                sibling.func_150256_b().parent = style;
            }
        }
        return style;
    }

    @Override
    public Iterator<IChatComponent> iterator() {
        // Walks the original components, where the game's iterator yields deep copies, so changes
        // made to parts seen here reach the message.
        List<IChatComponent> all = new ArrayList<IChatComponent>();
        all.add(this);
        for (IChatComponent sibling : siblings) {
            for (IChatComponent part : sibling) all.add(part);
        }
        return all.iterator();
    }

    @Override
    public final String func_150260_c() {
        StringBuilder sb = new StringBuilder();
        for (IChatComponent part : this) sb.append(part.func_150261_e());
        return sb.toString();
    }

    @Override
    public final String func_150254_d() {
        StringBuilder sb = new StringBuilder();
        for (IChatComponent part : this) {
            sb.append(part.func_150256_b().formattingCode());
            sb.append(part.func_150261_e());
            sb.append(EnumChatFormatting.RESET);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The game's components print their fields here instead.
        return getClass().getSimpleName() + "{" + func_150254_d() + "}";
    }
}
