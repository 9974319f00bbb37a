package fr.elnonia.core.chat;

import java.util.regex.Pattern;

/**
 * Plain-text helpers for chat and tab lines: formatting codes, rank blocks and the account name
 * rule.
 */
public final class ChatText {

    /** A section sign and the character after it; a lone sign at the end goes too. */
    private static final Pattern CODE = Pattern.compile("§.?");

    /** One leading rank block such as "[MVP+] ", repeated blocks included. */
    private static final Pattern RANK = Pattern.compile("^(?:\\[[^\\]]*\\]\\s*)+");

    /** A Minecraft account name: 1 to 16 letters, digits or underscores. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private ChatText() {}

    /**
     * The text with every formatting code removed and nothing else: glyphs and brackets stay.
     * Null gives "", so the result can always be trimmed or searched.
     */
    public static String strip(String s) {
        if (s == null) return "";
        // Most lines in a tick carry no code at all, so they skip the regex.
        return s.indexOf('§') < 0 ? s : CODE.matcher(s).replaceAll("");
    }

    /** One "/who" entry without its rank prefix: "[MVP+] Alex" gives "Alex". */
    public static String withoutRank(String s) {
        return RANK.matcher(strip(s)).replaceFirst("").trim();
    }

    /** True only for a valid account name; null, spaces and codes fail. */
    public static boolean isPlayerName(String s) {
        return s != null && NAME.matcher(s).matches();
    }
}
