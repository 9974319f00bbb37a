package fr.elnonia.core.stats;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Game modes recognised from the sidebar. */
public enum GameMode {
    BEDWARS,
    SKYWARS,
    DUELS,
    BRIDGE,
    //ranked bedwars servers
    RANKED;

    //team lines: a colour word, then a check, cross, heart or count at the end, optionally
    //followed by "you"
    private static final Pattern TEAM_LINE = Pattern.compile(
            "(?i).*\\b(red|blue|green|yellow|aqua|white|pink|gray|grey)\\b"
                    + ".*(✔|✓|✘|✗|❤|\\d+)\\s*(\\(?you\\)?|you)?\\s*$");

    /** True for the modes that use bedwars stats. */
    public boolean bedwarsStats() {
        // Ranked games read the same bedwars stats as plain bedwars.
        return this == BEDWARS || this == RANKED;
    }

    /** Whether at least two sidebar lines look like team status lines. */
    public static boolean teamsOnSidebar(List<String> lines) {
        int teams = 0;
        for (String line : lines) {
            // matches() needs the whole line, so the pattern starts with .* and ends at $.
            if (TEAM_LINE.matcher(line).matches()) teams++;
        }
        // At least two matches, so one line that happens to fit is not enough.
        return teams >= 2;
    }

    /** True when the text names one of the ranked bedwars servers. */
    public static boolean rankedServer(String address) {
        if (address == null) return false;
        // Substring match ignoring case, so the names also match inside longer addresses.
        String a = address.toLowerCase(Locale.ROOT);
        return a.contains("compmc.net") || a.contains("rankedbw.net");
    }

    public static GameMode fromSidebar(String title, List<String> lines) {
        if (title == null) return null;
        // Drops every non-letter, so a spaced or decorated title like "BED WARS" still contains
        // BEDWARS.
        String t = title.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        //ranked is matched before the plain bedwars check
        if (t.contains("RANKED") && t.contains("BEDWARS")) return RANKED;
        for (String line : lines) {
            // Any sidebar line naming a ranked server wins over the title. lines must be non-null
            // here.
            if (rankedServer(line)) return RANKED;
        }
        if (t.contains("BEDWARS")) return BEDWARS;
        if (t.contains("SKYWARS")) return SKYWARS;
        // A title naming BRIDGE is bridge even when it also says DUELS.
        if (t.contains("BRIDGE")) return BRIDGE;
        //a duels sidebar mentioning bridge is a bridge game
        if (t.contains("DUELS")) {
            for (String line : lines) {
                if (line.toUpperCase(Locale.ROOT).contains("BRIDGE")) {
                    return BRIDGE;
                }
            }
            return DUELS;
        }
        return null;
    }

    /**
     * Which duel class the first sidebar line mentioning "mode" announces, as a duel class key;
     * null when none does.
     */
    public static String duelKind(List<String> sidebar) {
        for (String line : sidebar) {
            String l = line.toLowerCase(Locale.ROOT);
            if (!l.contains("mode")) continue;
            // Longer phrases come before shorter ones they contain: "bow spleef" before "bow". A
            // mode line that matches nothing does not stop the search.
            if (l.contains("bow spleef")) return "tnt_games";
            if (l.contains("sumo")) return "sumo";
            if (l.contains("classic")) return "classic";
            if (l.contains("uhc")) return "uhc";
            if (l.contains("skywars") || l.contains("sky wars")) return "skywars";
            if (l.contains("blitz")) return "blitz";
            if (l.contains("combo")) return "combo";
            if (l.contains("nodebuff") || l.contains("no debuff")) return "no_debuff";
            if (l.contains("mega walls") || l.contains("megawalls")) return "mega_walls";
            if (l.contains("boxing")) return "boxing";
            if (l.contains("parkour")) return "parkour";
            if (l.contains("bridge")) return "bridge";
            if (l.contains("bow")) return "bow";
            //"op" only as a whole word
            if (l.matches(".*\\bop\\b.*")) return "op";
        }
        return null;
    }

    /** The mode-specific slice matching this type (null if absent or not a sibling mode). */
    public ModeStats of(BedwarsStats s) {
        if (s == null) return null;
        switch (this) {
            case SKYWARS: return s.skywars;
            case DUELS: return s.duels;
            case BRIDGE: return s.bridge;
            // Bedwars and ranked have no sibling slice; their stats are the object itself.
            default: return null;
        }
    }
}
