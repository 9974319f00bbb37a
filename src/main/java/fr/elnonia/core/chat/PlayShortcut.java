package fr.elnonia.core.chat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lobby shorthand commands rewritten to /play before they are sent.
 *
 * <p>Pure strings in, string out, so this is unit-tested without a client. Only these tokens are
 * touched, so an ordinary /msg or /warp is never interpreted, and a line that is not one of them is
 * left exactly as typed.
 */
public final class PlayShortcut {

    /** Token (lowercased) to the Hypixel queue id. Anything else passes through untouched. */
    private static final Map<String, String> MODES = new HashMap<>();

    static {
        // Keys must be lowercase and include the slash, because the lookup lowercases the whole
        // trimmed line.
        MODES.put("/1s", "bedwars_eight_one");   // Solo
        MODES.put("/2s", "bedwars_eight_two");   // Doubles
        MODES.put("/3s", "bedwars_four_three");  // Threes
        MODES.put("/4s", "bedwars_four_four");   // Fours
        MODES.put("/4v4", "bedwars_two_four");   // 4v4
    }

    private PlayShortcut() {}

    /**
     * The replacement command for a recognised shortcut, or null to send the line unchanged.
     *
     * <p>Anchored to the whole line ignoring surrounding whitespace: "/1s" typed in a sentence is
     * chat, not a request to queue. Matching is case-insensitive.
     */
    public static String replacement(String message) {
        if (message == null) return null;
        // Example: " /2S " trims and lowercases to "/2s" and becomes "/play bedwars_eight_two".
        // Text after the token means no match.
        String mode = MODES.get(message.trim().toLowerCase(java.util.Locale.ROOT));
        // Null tells the caller to send the line as typed.
        return mode == null ? null : "/play " + mode;
    }
}
