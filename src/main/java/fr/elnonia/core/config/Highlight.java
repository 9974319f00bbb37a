/*
 * Maps colour names to fixed RGB values, and turns a stored name back into a constant,
 * case-insensitively, using the caller's fallback when the name is null or unknown.
 */
package fr.elnonia.core.config;

import java.util.Locale;

/** A colour chosen to emphasise a row in the tab. */
public enum Highlight {

    YELLOW(0xFFE14D),
    AQUA(0x4DE8F0),
    GREEN(0x5BE37D),
    PINK(0xFF6FB5),
    ORANGE(0xFF9A3D),
    PURPLE(0xA97BFF),
    RED(0xFF5252),
    BLUE(0x4D8DFF),
    WHITE(0xFFFFFF);

    public final int rgb;

    Highlight(int rgb) {
        this.rgb = rgb;
    }

    public static Highlight named(String name, Highlight fallback) {
        if (name == null) {
            return fallback;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the system language, so "aqua" always
            // matches AQUA.
            return Highlight.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
