package fr.elnonia.core.config;

/**
 * Constructor order: tint, header, title code, tab opacity, HUD opacity, corner radius, text
 * shadow, row stripes. For example, GLASS is tab 62, HUD 50, radius 4.
 */
public enum Theme {

    /** Clean and mildly transparent, no row stripes. */
    CLEAN(0x0A0A0C, 0xFFFFFF, 'f', 55, 45, 4, true, false),
    /** Glassy frosted panels. */
    GLASS(0x000000, 0xAAAAAA, 'b', 62, 50, 4, true, true),
    /** A vanilla player-list look with square corners. */
    VANILLA(0x000000, 0xFFFFFF, 'f', 50, 40, 0, true, false),
    /** A muted olive palette, no text shadow. */
    OLIVE(0x1F2414, 0xC8D67A, 'a', 82, 72, 6, false, true),
    /** Maximum readability: near opaque panels, bright header. */
    CONTRAST(0x000000, 0xFFFF55, 'e', 92, 90, 2, false, true);

    /** RGB tint the dark fill blends toward (0 = neutral black). */
    public final int tint;
    /** RGB colour of the bold panel header / title. */
    public final int header;
    /** Section-symbol color code of the bold panel header / title. */
    public final char titleCode;

    public final int tabOpacity;
    public final int hudOpacity;
    public final int cornerRadius;
    public final boolean textShadow;
    public final boolean rowStripes;

    Theme(int tint, int header, char titleCode, int tabOpacity, int hudOpacity,
          int cornerRadius, boolean textShadow, boolean rowStripes) {
        this.tint = tint;
        this.header = header;
        this.titleCode = titleCode;
        this.tabOpacity = tabOpacity;
        this.hudOpacity = hudOpacity;
        this.cornerRadius = cornerRadius;
        this.textShadow = textShadow;
        this.rowStripes = rowStripes;
    }

    /**
     * Exact, case-sensitive match on the constant name.
     */
    public static Theme named(String name) {
        if (name != null) {
            for (Theme t : values()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }
        }
        // Null or unknown names give CLEAN.
        return CLEAN;
    }

    /**
     * Whether the player's current chrome already matches this theme. Covers
     * opacity, corner rounding, text shadow and row stripes; the tint and
     * header colours are not compared.
     */
    public boolean matches(LookoutConfig c) {
        // The one corner radius must equal both the tab radius and the HUD radius.
        return c.tabOpacity == tabOpacity && c.hudOpacity == hudOpacity
                && c.cornerRadius == cornerRadius && c.hudCornerRadius == cornerRadius
                && c.textShadow == textShadow && c.rowStripes == rowStripes;
    }
}
