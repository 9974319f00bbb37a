// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

/** Colour, decorations and click/hover actions of a chat component; unset values come from the parent. */
public class ChatStyle {

    ChatStyle parent;
    private EnumChatFormatting color;
    private Boolean bold;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;

    /** setColor */
    public ChatStyle func_150238_a(EnumChatFormatting value) {
        color = value;
        return this;
    }

    /** setBold */
    public ChatStyle func_150227_a(Boolean value) {
        bold = value;
        return this;
    }

    /** setChatClickEvent */
    public ChatStyle func_150241_a(ClickEvent event) {
        clickEvent = event;
        return this;
    }

    /** setChatHoverEvent */
    public ChatStyle func_150209_a(HoverEvent event) {
        hoverEvent = event;
        return this;
    }

    /** getChatClickEvent (own or inherited) */
    public ClickEvent func_150235_h() {
        return clickEvent != null ? clickEvent : parent != null ? parent.func_150235_h() : null;
    }

    /** getChatHoverEvent (own or inherited) */
    public HoverEvent func_150210_i() {
        return hoverEvent != null ? hoverEvent : parent != null ? parent.func_150210_i() : null;
    }

    /** createShallowCopy: the same own values and parent */
    public ChatStyle func_150232_l() {
        ChatStyle copy = new ChatStyle();
        copy.parent = parent;
        copy.color = color;
        copy.bold = bold;
        copy.clickEvent = clickEvent;
        copy.hoverEvent = hoverEvent;
        return copy;
    }

    private EnumChatFormatting color() {
        return color != null ? color : parent != null ? parent.color() : null;
    }

    private boolean bold() {
        return bold != null ? bold : parent != null && parent.bold();
    }

    private boolean empty() {
        return color == null && bold == null && clickEvent == null && hoverEvent == null;
    }

    /** The section-sign codes that start text in this style. */
    String formattingCode() {
        if (empty()) return parent != null ? parent.formattingCode() : "";
        StringBuilder sb = new StringBuilder();
        if (color() != null) sb.append(color());
        if (bold()) sb.append(EnumChatFormatting.BOLD);
        return sb.toString();
    }
}
