// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;
import standin.Record;

/**
 * The game font. Here every visible character is 6 pixels wide (a space 4, one more when bold),
 * section-sign codes take no room, and drawn text (not empty) is recorded as "text x,y #argb: text"
 * (the position as given, in the current GL matrix, which is not tracked).
 */
public class FontRenderer {

    private static final String CODES = "0123456789abcdef";
    private static final int[] COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF,
    };

    /** FONT_HEIGHT: line height */
    public int field_78288_b = 9;

    public FontRenderer(GameSettings settings, ResourceLocation location, TextureManager textures,
            boolean unicode) {
    }

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) return 0;
        int width = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r') bold = false;
                continue;
            }
            int w = func_78263_a(c);
            if (w > 0) width += w + (bold ? 1 : 0);
        }
        return width;
    }

    /** getCharWidth: -1 for the section sign */
    public int func_78263_a(char c) {
        if (c == '\u00a7') return -1;
        return c == ' ' ? 4 : 6;
    }

    /** drawString without shadow; returns the end x */
    public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    /** drawStringWithShadow; returns the end x */
    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    /** drawString; returns the end x */
    public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (!text.isEmpty()) Record.add("text " + number(x) + "," + number(y) + " #" + String.format("%08x", color) + ": " + text);
        return (int) x + func_78256_a(text) + (shadow ? 1 : 0);
    }

    /** drawSplitString: wrapped at the width, one line per FONT_HEIGHT */
    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            func_78276_b(line, x, y, color);
            y += field_78288_b;
        }
    }

    /** listFormattedStringToWidth: breaks at spaces (or inside a too-long word) and at newlines; each line keeps the formatting in effect */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        String rest = text;
        while (true) {
            int cut = breakAt(rest, width);
            if (cut >= rest.length()) {
                lines.add(rest);
                return lines;
            }
            String line = rest.substring(0, cut);
            lines.add(line);
            char next = rest.charAt(cut);
            boolean skip = next == ' ' || next == '\n';
            rest = formatOf(line) + rest.substring(cut + (skip ? 1 : 0));
        }
    }

    /** trimStringToWidth: the longest start that fits */
    public String func_78269_a(String text, int width) {
        StringBuilder out = new StringBuilder();
        int used = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'l') bold = true;
                else if (code == 'r') bold = false;
                out.append(c).append(text.charAt(++i));
                continue;
            }
            int w = Math.max(0, func_78263_a(c));
            if (w > 0 && bold) w++;
            if (used + w > width) break;
            used += w;
            out.append(c);
        }
        return out.toString();
    }

    /** getColorCode: RGB of a colour code character */
    public int func_175064_b(char code) {
        return COLORS[CODES.indexOf(code)];
    }

    /** Where to end the first line: before the first newline, else after the last space that fits. */
    private int breakAt(String text, int width) {
        int used = 0;
        int lastSpace = -1;
        boolean bold = false;
        boolean shown = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') return i;
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || CODES.indexOf(code) >= 0) bold = false;
                continue;
            }
            if (c == ' ') lastSpace = i;
            int w = Math.max(0, func_78263_a(c));
            used += w > 0 && bold ? w + 1 : w;
            if (used > width) {
                if (lastSpace > 0) return lastSpace;
                // A line holds at least one character, so wrapping always moves on.
                return shown ? i : i + 1;
            }
            shown = true;
        }
        return text.length();
    }

    /** The colour and style codes in effect at the end of the text. */
    private static String formatOf(String text) {
        String format = "";
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '\u00a7') continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (CODES.indexOf(code) >= 0 || code == 'r') format = "\u00a7" + code;
            else if ("klmno".indexOf(code) >= 0) format += "\u00a7" + code;
            i++;
        }
        return format;
    }

    private static String number(float v) {
        return v == (int) v ? Integer.toString((int) v) : String.valueOf(v);
    }
}
