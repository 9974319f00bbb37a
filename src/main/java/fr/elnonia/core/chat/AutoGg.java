package fr.elnonia.core.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The two decisions behind the automatic message: what is safe to type, and what means the game is about to start. */
public final class AutoGg {

    /** Longest message we send; anything longer is cut. */
    public static final int MAX_LENGTH = 100;

    // Countdown lines such as "Game starts in N seconds". Only the last few seconds count.
    private static final Pattern COUNTDOWN =
        Pattern.compile("(?i)\\b(?:game )?start(?:s|ing)? in (\\d{1,2}) (?:seconds?|secs?)\\b");

    private AutoGg() {}

    /** Strip anything that could turn our message into a command, and keep it within length. */
    public static String clean(String message) {
        if (message == null) return "";
        // Formatting codes are a section sign plus one character, so the pattern drops both; a lone
        // sign at the very end is dropped too.
        String s = message.replaceAll("§.?", "").trim();
        while (s.startsWith("/")) s = s.substring(1).trim();
        // Cut after the slash loop, so the result is at most MAX_LENGTH characters and never
        // starts with a slash.
        if (s.length() > MAX_LENGTH) s = s.substring(0, MAX_LENGTH).trim();
        return s;
    }

    /** True when this line is the countdown at one to five seconds before the game starts. */
    public static boolean startingSoon(String plain) {
        if (plain == null) return false;
        Matcher m = COUNTDOWN.matcher(plain);
        if (!m.find()) return false;
        // The group has at most two digits, so the number is 0 to 99 and cannot overflow.
        int n = Integer.parseInt(m.group(1));
        return n >= 1 && n <= 5;
    }
}
