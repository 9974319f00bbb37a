package fr.elnonia.core.chat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizers for the chat lines the mod has something to do about: a party invite arriving, and the
 * local player being named in chat. */
public final class ChatWatch {

    /** The party invite line, with the rank block it may put in front of the name. */
    private static final Pattern INVITE = Pattern.compile(
        "(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{3,16}) has invited you to join (?:their|[A-Za-z0-9_]{3,16}'s) party!");

    /** A server chat line: optional rank blocks, the sender, then their message. */
    private static final Pattern CHAT = Pattern.compile(
        "^(?:\\[[^\\]]*\\] )*([A-Za-z0-9_]{3,16})(?: \\[[^\\]]*\\])?: (.+)$");

    private ChatWatch() {}

    /** The inviter named in this line, or null if it is not a party invite. */
    public static String inviter(String plain) {
        if (plain == null) return null;
        // Everything outside printable ASCII except newline is removed first. find lets the invite
        // sit anywhere in the line.
        Matcher m = INVITE.matcher(plain.replaceAll("[^\\x20-\\x7E\\n]", ""));
        return m.find() ? m.group(1) : null;
    }

    /**
     * The sender of this chat line when it names the local player and was not said by them, or
     * null if it is not something to alert on.
     *
     * <p>Matching is on a whole word, so "alexander" does not fire for "Alex", and the sender's
     * own message never alerts. Party, guild, officer and private message lines are skipped.
     */
    public static String mentionedBy(String plain, String me) {
        if (plain == null || me == null || me.isEmpty()) return null;
        // Non-ASCII is removed before the prefix checks, so rank symbols and decorations do not
        // hide the channel prefixes.
        String t = plain.replaceAll("[^\\x20-\\x7E]", "").trim();
        if (t.startsWith("Party >") || t.startsWith("Guild >") || t.startsWith("From ")
            || t.startsWith("To ") || t.startsWith("Officer >")) return null;
        Matcher m = CHAT.matcher(t);
        if (!m.matches()) return null;
        String sender = m.group(1);
        // The self check ignores case, like the name match below.
        if (sender.equalsIgnoreCase(me)) return null;
        // Both sides are lowercased with ROOT, so locale case rules cannot change the comparison.
        String message = m.group(2).toLowerCase(java.util.Locale.ROOT);
        String name = me.toLowerCase(java.util.Locale.ROOT);
        // The name is quoted so its characters are literal. Digits and underscore count as word
        // characters, so "Alex_2" does not fire for "Alex". The pattern is built on each call.
        java.util.regex.Pattern word = java.util.regex.Pattern.compile(
            "(^|[^a-z0-9_])" + java.util.regex.Pattern.quote(name) + "($|[^a-z0-9_])");
        return word.matcher(message).find() ? sender : null;
    }
}
