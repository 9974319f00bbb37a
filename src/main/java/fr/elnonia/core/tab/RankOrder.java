package fr.elnonia.core.tab;

import fr.elnonia.core.chat.ChatText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rank prefix → hierarchy level. Higher sorts first within a team.
 */
public final class RankOrder {

    /**
     * Matched anywhere in the stripped, upper-cased text. The last alternative accepts any
     * bracketed title of 3 to 15 characters starting with a capital, such as [PRIME+], so a
     * one-letter team tag like [R] never counts as a rank.
     */
    private static final Pattern RANK = Pattern.compile(
            "\\[(MVP\\+\\+|MVP\\+|MVP|VIP\\+|VIP|YOUTUBE|ADMIN|MOD|HELPER|GM|OWNER|STAFF"
                    + "|PIG\\+\\+\\+|INNIT|MOJANG|EVENTS"
                    + "|CO-?OWNER|MANAGER|DEV(?:ELOPER)?|SR\\.? ?MOD|SENIOR MOD(?:ERATOR)?|MODERATOR"
                    + "|TRIAL ?MOD|MEDIA|CREATOR|STREAMER|MEMBER"
                    + "|[A-Z][A-Z0-9.+ ]{2,14})\\]");

    private RankOrder() {}

    /** Bedwars teams print a single letter, optionally wrapped in brackets or decorated:
     *  {@code [R]}, {@code R}. Rank titles never count as team prefixes. */
    public static boolean isTeamPrefix(String prefix) {
        return prefix != null && !isRankPrefix(prefix) && teamLetter(prefix) != 0;
    }

    /** The team letter a bare prefix carries, 0 when it carries none. */
    public static char teamLetter(String prefix) {
        if (prefix == null || isRankPrefix(prefix)) return 0;
        // Runs of anything but letters, digits and brackets become one space, so "[R] ✦" reduces
        // to "[R]".
        String text = ChatText.strip(prefix)
                .replaceAll("[^A-Za-z0-9\\[\\]]+", " ").trim();
        // Only a single uppercase letter passes, with brackets optional: "R", "[R]" and "[R" pass,
        // while "r" and "RD" do not.
        Matcher m = Pattern.compile("^\\[?([A-Z])\\]?$").matcher(text);
        return m.matches() ? m.group(1).charAt(0) : 0;
    }

    /**
     * Separates decoration glyphs (non-ASCII symbols, with the formatting active before
     * them) from the rest of the text, which keeps all formatting codes.
     *
     * @return [decoration, rest]
     */
    public static String[] splitDecoration(String text) {
        if (text == null) return new String[] {"", ""};
        StringBuilder deco = new StringBuilder();
        StringBuilder rest = new StringBuilder();
        String style = "";
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A '§' at the very end has no code after it and falls to the glyph test, where it
            // counts as decoration.
            if (ch == '§' && i + 1 < text.length()) {
                String code = text.substring(i, i + 2);
                rest.append(code);
                // Colour and reset codes restart the formatting; other codes add to it.
                style = "0123456789abcdefr".indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0
                        ? code : style + code;
                // Skips the code letter. For example, §c§l leaves the style as §c§l, while §l§c
                // leaves just §c.
                i++;
            } else if (ch > 127 && !Character.isLetterOrDigit(ch) && !Character.isWhitespace(ch)) {
                // Each glyph carries the style active before it, so the decoration renders on its
                // own; the codes also stay in rest. Accented letters and whitespace above 127 stay
                // in rest.
                deco.append(style).append(ch);
                // Skip the spaces that pad a decoration glyph.
                while (i + 1 < text.length() && text.charAt(i + 1) == ' ') i++;
            } else {
                rest.append(ch);
            }
        }
        return new String[] {deco.toString(), rest.toString()};
    }

    /** The last plain colour in the prefix text, or the fallback. */
    public static char nameColor(String prefix, char fallback) {
        if (prefix == null) return fallback;
        // Starts at length-2 so the code character is in bounds. Only lowercase colour characters
        // count, so format, reset and uppercase codes are passed over: "§c[MVP§a+§c]§l" gives 'c'.
        for (int i = prefix.length() - 2; i >= 0; i--) {
            if (prefix.charAt(i) == '§' && "0123456789abcdef".indexOf(prefix.charAt(i + 1)) >= 0)
                return prefix.charAt(i + 1);
        }
        return fallback;
    }

    /** True when the prefix contains a bracketed rank title. */
    public static boolean isRankPrefix(String prefix) {
        return prefix != null
                && RANK.matcher(ChatText.strip(prefix).toUpperCase(Locale.ROOT)).find();
    }

    /**
     * The value sorted descending by within a team. The rank shown in the prefix
     * wins; otherwise the stats rank is used.
     */
    public static int of(String prefix, String statsRank) {
        String rank = null;
        if (prefix != null) {
            Matcher m = RANK.matcher(ChatText.strip(prefix).toUpperCase(Locale.ROOT));
            // Only the first bracketed title found is used.
            if (m.find()) rank = m.group(1);
        }
        if (rank == null) rank = statsRank;   // no rank shown → use the stats rank
        if (rank == null) return 0;
        // Spaces and dots are dropped first, so "SR. MOD" and "SENIOR MODERATOR" reach SRMOD and
        // SENIORMODERATOR; hyphens stay, hence both owner spellings.
        switch (rank.toUpperCase(Locale.ROOT).replace(" ", "").replace(".", "")) {
            case "MVP++": return 5;
            case "MVP+": return 4;
            case "MVP": return 3;
            case "VIP+": return 2;
            case "VIP": return 1;
            // Reached only from a stats rank that is empty or made only of spaces and dots.
            case "": return 0; // no rank
            case "OWNER": return 30;
            case "COOWNER": case "CO-OWNER": return 29;
            case "MANAGER": return 28;
            case "ADMIN": return 27;
            case "DEV": case "DEVELOPER": return 26;
            case "SRMOD": case "SENIORMOD": case "SENIORMODERATOR": return 25;
            case "MOD": case "MODERATOR": case "GM": return 24;
            case "TRIALMOD": return 23;
            case "HELPER": case "STAFF": return 22;
            case "MEDIA": case "CREATOR": case "YOUTUBE": case "STREAMER": return 21;
            case "PRIME++": return 15;
            case "PRIME+": return 14;
            case "PRIME": return 13;
            case "ELITE": return 12;
            case "NOBLE": return 11;
            case "MEMBER": return 1;
            // Catch-all titles such as PIG+++ and unlisted stats ranks land here, above paid ranks
            // (1-5) and below staff (21-30).
            default: return 10; // other special rank
        }
    }
}
