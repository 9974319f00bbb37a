package fr.elnonia.core.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns raw chat into a ChatEvent. Fixed banner lines are compared as strings; everything else is
 * matched against one regex per kind of line.
 */
public final class BedwarsChatParser {

    private static final Pattern JOINED =
        Pattern.compile("^([A-Za-z0-9_]{1,16}) has joined \\((\\d+)/(\\d+)\\)!$");
    private static final Pattern QUIT = Pattern.compile("^([A-Za-z0-9_]{1,16}) has quit!$");

    private static final String GAME_START = "Protect your bed and destroy the enemy beds.";
    private static final Pattern BED =
        Pattern.compile("^BED DESTRUCTION > (\\w+) Bed was .+ by ([A-Za-z0-9_]{1,16})!$");
    private static final Pattern TEAM_OUT =
        Pattern.compile("^TEAM ELIMINATED > (\\w+) Team has been eliminated!$");

    // Victim, one space, the death words ending in a period; a final kill adds " FINAL KILL!" after it.
    private static final Pattern KILL = Pattern.compile(
        "^([A-Za-z0-9_]{1,16}) ([a-z][A-Za-z0-9_ ',#&!-]*?)\\.( FINAL KILL!)?$");

    // Who did it is spelled at the end of the death words: "by X" or "to X", or else as "X's".
    private static final Pattern KILLER_AT_END = Pattern.compile("(?:^| )(?:by|to) ([A-Za-z0-9_]{1,16})$");
    private static final Pattern KILLER_OWNS = Pattern.compile("(?:^| )([A-Za-z0-9_]{1,16})'s(?: |$)");

    private static final Pattern WHO = Pattern.compile("^ONLINE: (.+)$");
    private static final Pattern WIN = Pattern.compile("^\\+\\d+ .+ \\(Win\\)$");
    private static final Pattern SUMMARY = Pattern.compile("^1st Killer - .+ - \\d+$");

    private static final Set<String> NOT_DEATHS = new HashSet<>(Arrays.asList("disconnected", "reconnected"));

    /** Anything longer is never a line we read, and the per-message regexes are not free. */
    static final int MAX_LINE = 400;
    private static final int MAX_RAW = 2 * MAX_LINE;

    /** Null means the line is not an event we act on. */
    public ChatEvent parse(String raw) {
        // The raw length is checked before stripping, so an oversized line costs nothing.
        // Formatting codes make raw text longer than what survives, hence twice the stripped limit
        // (800 against 400).
        if (raw.length() > MAX_RAW) return null;
        String line = ChatText.strip(raw);
        // A line that is empty once codes are stripped is never an event.
        if (line.isEmpty() || line.length() > MAX_LINE) return null;

        // A line with a colon after its first character is player chat, and the rules below could
        // fire inside it. "ONLINE: a, b" is the one such line we read.
        if (line.indexOf(':') > 0 && !line.startsWith("ONLINE: ")) return null;

        // Compared before trimming, so this banner must match exactly.
        if (GAME_START.equals(line)) return ChatEvent.GameStarted.INSTANCE;
        // The start and end banners, compared without surrounding spaces.
        String banner = line.trim();
        if ("GAME STARTED!".equals(banner)) return ChatEvent.GameStarted.INSTANCE;
        if ("VICTORY".equals(banner))       return ChatEvent.GameWon.INSTANCE;
        if ("DEFEAT".equals(banner))        return ChatEvent.GameEnded.INSTANCE;

        // The fixed-shape lines are tried before KILL, the loosest pattern, so they win when a
        // line fits both.
        Matcher m = JOINED.matcher(line);
        if (m.matches()) {
            return new ChatEvent.PlayerJoined(m.group(1),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }

        m = QUIT.matcher(line);
        if (m.matches()) return new ChatEvent.PlayerQuit(m.group(1));

        m = BED.matcher(line);
        // Group 1 is a team word or "Your"; BedDestroyed reads "Your" as the player's own bed.
        if (m.matches()) return new ChatEvent.BedDestroyed(m.group(1), m.group(2));

        m = TEAM_OUT.matcher(line);
        if (m.matches()) return new ChatEvent.TeamEliminated(m.group(1));

        m = WHO.matcher(line);
        if (m.matches()) return new ChatEvent.WhoList(names(m.group(1)));

        // The end screen: the win reward line, or the killer summary.
        if (WIN.matcher(line).matches()) return ChatEvent.GameWon.INSTANCE;
        if (SUMMARY.matcher(line).matches()) return ChatEvent.GameEnded.INSTANCE;

        m = KILL.matcher(line);
        // "X disconnected." has the same shape as a death line, so these exact words are excluded.
        if (m.matches() && !NOT_DEATHS.contains(m.group(2))) {
            // Group 3 is present only when the line ends in " FINAL KILL!".
            return new ChatEvent.Kill(m.group(1), killer(m.group(1), m.group(2)), m.group(3) != null);
        }

        return null;
    }

    /**
     * Example: victim "Alex", words "was shot by Steve" gives "Steve". When the name at the end is
     * the victim, the first possessive naming someone else is tried instead. Null when neither
     * form names anyone but the victim.
     */
    static String killer(String victim, String words) {
        Matcher k = KILLER_AT_END.matcher(words);
        // The pattern is anchored at the end, so find can match at most once.
        if (k.find() && !k.group(1).equals(victim)) return k.group(1);

        k = KILLER_OWNS.matcher(words);
        while (k.find()) {
            if (!k.group(1).equals(victim)) return k.group(1);
        }
        return null;
    }

    /**
     * Rank prefixes are removed and entries that fail the player-name check are dropped, so the
     * list may be shorter than the comma count.
     */
    private static List<String> names(String csv) {
        List<String> names = new ArrayList<>();
        for (String part : csv.split(",")) {
            String name = ChatText.withoutRank(part.trim());
            if (ChatText.isPlayerName(name)) names.add(name);
        }
        return names;
    }
}
