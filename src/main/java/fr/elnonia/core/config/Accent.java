package fr.elnonia.core.config;

import java.util.Locale;

/**
 * The mod's accent colour: the ready-made choices, then {@link #CUSTOM}, which takes the
 * player's own colour. The menu shows every constant but the last, five per row and at most
 * ten, so CUSTOM stays last.
 *
 * <p>The accent in use and the custom colour are process-wide; the game sets them with
 * {@link #use(Accent)} and {@link #useCustom(int)}.
 */
public enum Accent {

    /** Plain 24-bit RGB with no alpha byte. AQUA is Minecraft's {@code §b}, the default. */
    AQUA(0x55FFFF),
    BLUE(0x5B8CFF),
    PURPLE(0xA97BFF),
    PINK(0xFF6FB5),
    RED(0xFF5555),
    ORANGE(0xFF9A3D),
    YELLOW(0xFFE14D),
    LIME(0xA8E34D),
    GREEN(0x55FF55),
    WHITE(0xFFFFFF),
    /** The player's own colour, see {@link #custom()}. */
    CUSTOM(0x55FFFF);

    /** The 16 chat colours, indexed like the codes {@code 0-9a-f}. */
    private static final int[] CHAT_RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private static volatile Accent current = AQUA;
    private static volatile int custom = 0x55FFFF;

    private final int rgb;

    Accent(int rgb) {
        this.rgb = rgb;
    }

    /** The accent in use, never null. */
    public static Accent current() {
        return current;
    }

    /** Makes {@code accent} the one in use; null gives AQUA. */
    public static void use(Accent accent) {
        current = accent == null ? AQUA : accent;
    }

    /** The colour {@link #CUSTOM} stands for, as 0xRRGGBB. */
    public static int custom() {
        return custom;
    }

    /** Sets the colour {@link #CUSTOM} stands for; any alpha byte is dropped. */
    public static void useCustom(int rgb) {
        custom = rgb & 0xFFFFFF;
    }

    /** The prefix of the mod's own chat lines: a tag in the accent, ending in a reset. */
    public static String prefix() {
        return "§8[" + chat() + "Lookout§8] §r";
    }

    /** The current accent as a chat formatting code, e.g. "§b". */
    public static String chat() {
        return "§" + current().chatCode();
    }

    /** The constant of that name, any case; null or unknown gives AQUA. */
    public static Accent named(String name) {
        if (name == null) {
            return AQUA;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return AQUA;
        }
    }

    /** Reads "#RRGGBB" (the sign optional) as 0xRRGGBB; -1 when it is not that. */
    public static int parseHex(String text) {
        if (text == null) {
            return -1;
        }
        String t = text.trim();
        if (t.startsWith("#")) {
            t = t.substring(1);
        }
        if (!t.matches("[0-9A-Fa-f]{6}")) {
            return -1;
        }
        return Integer.parseInt(t, 16);
    }

    /** "#RRGGBB", the form {@link #parseHex} reads back. */
    public static String toHex(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /** This accent's 24-bit colour; CUSTOM reads the custom colour. */
    private int rgb() {
        return this == CUSTOM ? custom : rgb;
    }

    /** The colour as an opaque ARGB fill. */
    public int argb() {
        return 0xFF000000 | rgb();
    }

    /** The chat colour code ({@code 0-9a-f}) nearest to this accent. */
    public char chatCode() {
        int c = rgb();
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < CHAT_RGB.length; i++) {
            int dr = ((c >> 16) & 0xFF) - ((CHAT_RGB[i] >> 16) & 0xFF);
            int dg = ((c >> 8) & 0xFF) - ((CHAT_RGB[i] >> 8) & 0xFF);
            int db = (c & 0xFF) - (CHAT_RGB[i] & 0xFF);
            long distance = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return "0123456789abcdef".charAt(best);
    }

    /**
     * A dark fill tinted by this accent, as 24-bit RGB with no alpha byte: each channel keeps
     * 3/16 of the accent over a near-black base.
     */
    public int backdrop() {
        int c = rgb();
        int r = ((c >> 16) & 0xFF) * 3 / 16 + 10;
        int g = ((c >> 8) & 0xFF) * 3 / 16 + 10;
        int b = (c & 0xFF) * 3 / 16 + 12;
        return (r << 16) | (g << 8) | b;
    }
}
