package fr.elnonia.core.chat;

import fr.elnonia.core.format.ProfileCard;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The [Gold] rank tag in chat, and its swap for a number.
 */
public final class ChatElo {

    // The rank words, each inside square brackets.
    private static final Pattern TAG = Pattern.compile(
        "\\[(Coal|Iron|Gold|Diamond|Emerald|Sapphire|Ruby|Crystal|Opal|Amethyst|Obsidian|"
            + "Aquamarine|Aventurine|Onyx|Quartz|Topaz|Zircon|Pearl|Moonstone|Celestite|Elite)\\]");

    private ChatElo() {}

    /**
     * The same tag with formatting codes allowed around the rank word, for text split into pieces
     * that are glued back together to find it.
     */
    private static final Pattern SPLIT_TAG = Pattern.compile(
        "\\[(?:§.)*(Coal|Iron|Gold|Diamond|Emerald|Sapphire|Ruby|Crystal|Opal|Amethyst|Obsidian|"
            + "Aquamarine|Aventurine|Onyx|Quartz|Topaz|Zircon|Pearl|Moonstone|Celestite|Elite)(?:§.)*\\]");

    /** The pieces with the tag cut out, each text carrying which of the caller's pieces it came from. */
    public static final class Split {
        /** The same strings, with the tag replaced by the label. */
        public final List<String> texts = new ArrayList<>();
        /**
         * Runs parallel to texts: entry k is the caller's piece index for texts entry k. The label
         * takes the index of the first piece the tag touches.
         */
        public final List<Integer> from = new ArrayList<>();
        /** Index of the label in {@link #texts}, or -1 when the line carries none. */
        public int tag = -1;
        /** The rank word found in the tag. */
        public String rank;
    }

    /** Where the tag sits among the pieces, with the tag swapped for the label; null when no tag. */
    public static Split split(java.util.List<String> pieces, String label) {
        // Null pieces count as empty, so offsets in the joined text line up with the caller's
        // list.
        StringBuilder all = new StringBuilder();
        for (String p : pieces) all.append(p == null ? "" : p);
        Matcher m = SPLIT_TAG.matcher(all);
        // Only the first tag is handled.
        if (!m.find()) return null;

        Split out = new Split();
        out.rank = m.group(1);
        // Offset in the joined text where the current piece starts.
        int at = 0;
        for (int i = 0; i < pieces.size(); i++) {
            String piece = pieces.get(i) == null ? "" : pieces.get(i);
            int from = at;
            int to = at + piece.length();
            at = to;
            // Example: pieces "[", "§6Gold", "] Bob" with label "X" give texts "X", " Bob", from 0
            // and 2, and tag 0. A piece lying wholly inside the tag adds nothing.
            if (to <= m.start() || from >= m.end()) {
                out.texts.add(piece);
                out.from.add(i);
                continue;
            }
            // The tag may span pieces: keep each side's share and put the label after the first
            // piece the tag touches.
            if (from < m.start()) {
                // The part of this piece that comes before the tag.
                out.texts.add(piece.substring(0, m.start() - from));
                out.from.add(i);
            }
            if (out.tag < 0) {
                out.tag = out.texts.size();
                out.texts.add(label);
                out.from.add(i);
            }
            if (to > m.end()) {
                // The part after the tag. A piece holding the whole tag can add three entries:
                // before, label, after.
                out.texts.add(piece.substring(m.end() - from));
                out.from.add(i);
            }
        }
        return out;
    }

    /**
     * The sender of a chat line carrying a rank tag, or null when it has none. The tag has to sit
     * before the colon that splits name from message, and the name has to come after the tag.
     */
    public static String sender(String plain) {
        if (plain == null) return null;
        int colon = plain.indexOf(": ");
        // No ": ", or one at the very start, means this is not a chat line.
        if (colon <= 0) return null;
        String head = plain.substring(0, colon);
        Matcher m = TAG.matcher(head);
        if (!m.find()) return null;
        // The colon removed by the cut above is put back.
        String name = fr.elnonia.core.format.ProfileCard.nameIn(head + ":");
        if (name == null) return null;
        // The name has to be what follows the tag, not the tag itself.
        int at = head.lastIndexOf(name);
        // Example: "Bob [Gold]: hi" gives null when the name found is Bob, because Bob starts
        // before the tag.
        return at > m.start() ? name : null;
    }

    /** The line with its first rank tag replaced by the number in brackets, or null when no tag. */
    public static String replace(String raw, int elo) {
        if (raw == null) return null;
        Matcher m = TAG.matcher(raw);
        if (!m.find()) return null;
        // Only the first tag is swapped: "[Gold] a [Iron]" with 1500 gives "[1500] a [Iron]".
        return raw.substring(0, m.start()) + "[" + elo + "]" + raw.substring(m.end());
    }

    /**
     * The same swap when the tag may be split across pieces. The pieces are joined only to find the
     * tag, and the caller gets back one string per piece, rebuilt at the same breaks.
     */
    public static java.util.List<String> replaceAcross(java.util.List<String> pieces, int elo) {
        StringBuilder all = new StringBuilder();
        for (String p : pieces) all.append(p == null ? "" : p);
        Matcher m = SPLIT_TAG.matcher(all);
        // Null, not the unchanged pieces, when no tag is found.
        if (!m.find()) return null;

        java.util.List<String> out = new java.util.ArrayList<>();
        int at = 0;
        // The number is written once, into the first piece the tag touches.
        boolean put = false;
        for (String p : pieces) {
            String piece = p == null ? "" : p;
            int from = at;
            int to = at + piece.length();
            at = to;
            // Each piece adds exactly one string, so the result has the same size as pieces.
            // Example: "[", "§6Gold", "] Bob" with 1500 gives "[1500]", "", " Bob".
            if (to <= m.start() || from >= m.end()) {
                out.add(piece);
                continue;
            }
            // Drop the tag's share of each piece it touches; the number goes once, into the first.
            StringBuilder b = new StringBuilder();
            // The tag's share of the piece is skipped; only the text before and after it is kept.
            if (from < m.start()) b.append(piece, 0, m.start() - from);
            if (!put) {
                b.append('[').append(elo).append(']');
                put = true;
            }
            if (to > m.end()) b.append(piece.substring(m.end() - from));
            out.add(b.toString());
        }
        return out;
    }
}
