package fr.elnonia.core.chat;

import java.util.regex.Pattern;

/**
 * Names the kinds of noisy chat line that can be hidden. Each pattern is checked against a line with
 * formatting already stripped.
 */
public final class ChatCleaner {

    /**
     * The order of kindOf's checks decides which kind a line gets when it fits more than one
     * pattern.
     */
    public enum Kind { LOBBY_JOINS, REWARDS, PURCHASES, ANNOUNCEMENTS, QUESTS }

    // "[MVP+] Player123 spooked into the lobby! <<<" and the bare "joined" form.
    private static final Pattern LOBBY = Pattern.compile(
        "^(>>> )?(\\[[^\\]]+\\] )?[A-Za-z0-9_]{3,16} (joined|spooked into|slid into|entered|fell into|"
            + "rode into|landed in|appeared in|arrived in|jumped into|was spawned in) the lobby!( <<<)?$");

    /**
     * A digit must follow the plus, and commas may follow it, as in "+1,250 coins".
     */
    private static final Pattern REWARD = Pattern.compile(
        "^\\+\\d[\\d,]* (coins?|tokens?|Bed Wars Experience|Experience|Karma|Slumber Tickets?"
            + "|Guild Experience)\\b.*");

    /**
     * The leading (?i) covers both alternatives, so "BOUGHT" matches as well as "bought".
     */
    private static final Pattern PURCHASE = Pattern.compile(
        "(?i)^(?:you )?(?:have )?(?:purchased|bought) .+|^\\d+x .+ (?:purchased|bought)!?$");

    private static final Pattern ANNOUNCE = Pattern.compile(
        "^(\\[WATCHDOG ANNOUNCEMENT\\]|Watchdog has banned |Staff have banned |"
            + "Blacklisted modifications are a bannable offense|Watchdog Cheat Detection"
            + "|Report suspicious players).*");

    private static final Pattern QUEST = Pattern.compile(
        "^(Quest|Challenge|Daily Quest|Weekly Quest|Achievement)( Completed| Unlocked| Progress)?[!:].*"
            + "|^[A-Z][A-Za-z ]+ Quest Completed!.*|^ *Achievement Unlocked: .*");

    private ChatCleaner() {}

    /** The kind of noise this line is, or null if it should be left alone. */
    public static Kind kindOf(String plain) {
        if (plain == null) return null;
        // Trimmed first, so the ^ anchors below see no leading spaces.
        String t = plain.trim();
        // Lines over 200 characters are never treated as noise, which also bounds the cost of the
        // regexes.
        if (t.isEmpty() || t.length() > 200) return null;
        if (LOBBY.matcher(t).matches()) return Kind.LOBBY_JOINS;
        if (REWARD.matcher(t).matches()) return Kind.REWARDS;
        if (PURCHASE.matcher(t).matches()) return Kind.PURCHASES;
        if (ANNOUNCE.matcher(t).matches()) return Kind.ANNOUNCEMENTS;
        if (QUEST.matcher(t).matches()) return Kind.QUESTS;
        return null;
    }
}
