package fr.elnonia.core.alerts;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.threat.ThreatLevel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Builds the local chat lines, the single party chat line and the sound for a lobby.
 */
public final class GameAlert {
    /** Shown before our lines in party chat, so they are recognisable as ours. */
    public static final String PARTY_PREFIX = "Lookout » ";

    /** The longest party line we send. */
    static final int PARTY_MAX = 96;

    /** At most this many threats are named. */
    static final int MAX_THREATS = 2;

    /** The flag reason is clamped to this length. */
    static final int MAX_REASON = 80;

    /** The flag reason is shortened to this length in party chat. */
    static final int PARTY_REASON = 30;

    private GameAlert() {}

    public static final class Player {
        final String name;
        final int star;
        final double fkdr;
        final ThreatLevel threat;
        final boolean nicked;
        final int gamesToday;
        final boolean teammate;

        /** The label and the reason of a flag, empty when the player is not flagged. */
        String flag = "";
        /**
         * The flag colour and the team colour are bare colour-code characters. A team colour of
         * 'f' is treated as no team by the NAME part.
         */
        char flagColor = 'c';
        String reason = "";

        /** The team colour and match fields, may all stay neutral. */
        char teamColor = 'f';
        /**
         * -1 means unknown, and the WS field is then hidden.
         */
        int winstreak = -1;
        String rank = "";
        double wlr;

        public Player(String name, int star, double fkdr, ThreatLevel threat,
                      boolean nicked, int gamesToday) {
            this(name, star, fkdr, threat, nicked, gamesToday, false);
        }

        public Player(String name, int star, double fkdr, ThreatLevel threat,
                      boolean nicked, int gamesToday, boolean teammate) {
            this.name = name;
            this.star = star;
            this.fkdr = fkdr;
            this.threat = threat;
            this.nicked = nicked;
            this.gamesToday = gamesToday;
            this.teammate = teammate;
        }

        /** Mark the player as flagged with a label, its colour and a reason. */
        public Player flagged(String label, char color, String why) {
            // The label is capped at 24 characters, the reason at MAX_REASON, with colour codes
            // stripped.
            this.flag = clean(label, 24);
            this.flagColor = color;
            this.reason = clean(why, MAX_REASON);
            return this;
        }

        /** Set the team colour, rank, WLR and winstreak. */
        public Player details(char teamColor, String rank, double wlr, Integer winstreak) {
            this.teamColor = teamColor;
            this.rank = rank == null ? "" : clean(rank, 8);
            this.wlr = wlr;
            this.winstreak = winstreak == null ? -1 : winstreak;
            return this;
        }

        /** The player's ELO, -1 when unknown. */
        int elo = -1;

        public Player elo(int elo) {
            this.elo = elo;
            return this;
        }

        public boolean isFlagged() { return !flag.isEmpty(); }

        /**
         * Enum compareTo follows declaration order, so HIGH and every level declared after it
         * count. A star of -1 means unknown stats.
         */
        boolean bigThreat() { return !nicked && star >= 0 && threat.compareTo(ThreatLevel.HIGH) >= 0; }
        boolean repeat() { return gamesToday >= 3; }
    }

    /** What the alert is about: threats, nicks, repeated players, teammates, flagged players, the summary. */
    public static final class Include {
        final boolean threats;
        final boolean nicks;
        final boolean repeats;
        final boolean teammates;
        final boolean flags;
        final boolean summary;

        public Include(boolean threats, boolean nicks, boolean repeats, boolean teammates) {
            this(threats, nicks, repeats, teammates, false);
        }

        public Include(boolean threats, boolean nicks, boolean repeats, boolean teammates,
                       boolean flags) {
            this(threats, nicks, repeats, teammates, flags, false);
        }

        public Include(boolean threats, boolean nicks, boolean repeats, boolean teammates,
                       boolean flags, boolean summary) {
            this.threats = threats;
            this.nicks = nicks;
            this.repeats = repeats;
            this.teammates = teammates;
            this.flags = flags;
            this.summary = summary;
        }
    }

    static String prefix() { return Accent.prefix(); }

    /** The fields of a player line. */
    public enum Part { RANK, NAME, STAR, FKDR, WLR, WS }

    /**
     * What the local alert carries behind the prefix: the player line's layout, and whether
     * a cue line opens the group instead of running on the same line.
     */
    public static final class Style {
        /** The canonical field order. */
        public static final List<Part> DEFAULT_ORDER =
            Collections.unmodifiableList(Arrays.asList(Part.values()));

        /**
         * Threat-coloured names with star and FKDR. Rank, WLR and winstreak are hidden, and it is
         * not stacked.
         */
        public static final Style DEFAULT = new Style("THREAT", false, true, true, false, false);

        final String nameColor;
        final boolean rank;
        final boolean star;
        final boolean fkdr;
        final boolean wlr;
        final boolean winstreak;
        final List<Part> order;

        /**
         * This mutates the instance. Called on DEFAULT, it changes every caller that uses the
         * default style.
         */
        public Style stacked(boolean stacked) { this.stacked = stacked; return this; }
        boolean stacked;

        public Style(String nameColor, boolean rank, boolean star, boolean fkdr,
                     boolean wlr, boolean winstreak) {
            this(nameColor, rank, star, fkdr, wlr, winstreak, DEFAULT_ORDER);
        }

        /** [order] is the player line's layout, any permutation of the six fields. */
        public Style(String nameColor, boolean rank, boolean star, boolean fkdr, boolean wlr,
                     boolean winstreak, List<Part> order) {
            // A null colour falls back to THREAT. Any value other than TEAM or WHITE also ends up
            // with the threat colour.
            this.nameColor = nameColor == null ? "THREAT" : nameColor;
            this.rank = rank;
            this.star = star;
            this.fkdr = fkdr;
            this.wlr = wlr;
            this.winstreak = winstreak;
            this.order = cleanOrder(order);
        }

        /** Keeps the given order without nulls or repeats, then appends the missing fields. */
        public static List<Part> cleanOrder(List<Part> order) {
            List<Part> out = new ArrayList<>();
            if (order != null) for (Part p : order) {
                // For example, [FKDR, null, NAME, FKDR] becomes FKDR, NAME, RANK, STAR, WLR, WS.
                if (p != null && !out.contains(p)) out.add(p);
            }
            for (Part p : Part.values()) {
                if (!out.contains(p)) out.add(p);
            }
            return Collections.unmodifiableList(out);
        }

        boolean shown(Part part) {
            switch (part) {
                case RANK: return rank;
                case STAR: return star;
                case FKDR: return fkdr;
                case WLR: return wlr;
                case WS: return winstreak;
                // NAME is always shown.
                default: return true;
            }
        }

        /**
         * One player line: the shown fields, in the style's order, joined by spaces.
         * Stats are left out when [stats] is false or the star is unknown (-1).
         */
        String line(Player p, char threatColor, boolean colors, boolean stats) {
            List<String> parts = new ArrayList<>();
            for (Part part : order) {
                if (!shown(part)) continue;
                String text = part(part, p, threatColor, colors, stats);
                // Empty fields are dropped, so no double spaces appear.
                if (!text.isEmpty()) parts.add(text);
            }
            return join(parts, " ");
        }

        private String part(Part part, Player p, char threatColor, boolean colors,
                            boolean stats) {
            // An unknown star (-1) hides star, FKDR, WLR and WS, even when stats are requested.
            stats = stats && p.star >= 0;
            switch (part) {
                case RANK:
                    if (p.rank.isEmpty()) return "";
                    return colors ? StatColors.rank(p.rank) : "[" + p.rank + "]";
                case STAR:
                    if (!stats) return "";
                    return colors ? StatColors.star(p.star) : "✫" + p.star;
                case FKDR:
                    return stats
                        ? (colors ? "§7FKDR §f" : "FKDR ") + ONE_DECIMAL.format(p.fkdr) : "";
                case WLR:
                    return stats
                        ? (colors ? "§7WLR §f" : "WLR ") + ONE_DECIMAL.format(p.wlr) : "";
                case WS:
                    return stats && p.winstreak >= 0
                        ? (colors ? "§7WS §f" : "WS ") + p.winstreak : "";
                case NAME: {
                    String team = p.teammate ? " " + (colors ? "§a" : "") + I18n.t("alert.team") : "";
                    if (!colors) return p.name + team;
                    // TEAM uses the team colour unless it is 'f', and then falls back to the
                    // threat colour. WHITE always forces white.
                    char color = "TEAM".equals(nameColor) && p.teamColor != 'f'
                        ? p.teamColor : "WHITE".equals(nameColor) ? 'f' : threatColor;
                    return "§" + color + p.name + team;
                }
                default: return "";
            }
        }
    }

    /** The local alert's chat lines. */
    public static List<String> local(List<Player> all, Include include) {
        return local(all, include, Style.DEFAULT);
    }

    public static List<String> local(List<Player> all, Include include, Style style) {
        List<Player> players = scope(all, include);

        List<String> lines = new ArrayList<>();
        List<String> parts = new ArrayList<>();

        // The summary reads the whole lobby, not the scoped list. It leaves teammates out on its
        // own.
        String summary = include.summary ? summary(all) : null;
        if (summary != null) parts.add("§7" + summary);

        if (include.threats) for (Player p : threats(players)) {
            parts.add(style.line(p, p.threat.colorCode, true, true));
        }

        if (include.repeats) for (Player p : repeats(players)) {
            parts.add("§6"
                + I18n.t("alert.met", style.line(p, '6', true, false) + "§7", p.gamesToday));
        }

        if (!parts.isEmpty() && style.stacked) {
            // Stacked: the first part opens the group, the others follow, one line each.
            lines.add(prefix() + parts.get(0));
            for (int i = 1; i < parts.size(); i++) lines.add(INDENT + parts.get(i));
        } else if (!parts.isEmpty()) {
            lines.add(prefix() + join(parts, " §8| §r"));
        }

        // Flag and nick lines always get their own prefixed line. They never join the summary,
        // threats and repeats group.
        if (include.flags) for (Player p : players) {
            if (!p.isFlagged()) continue;
            lines.add(prefix() + "§" + p.flagColor + "⚑ §l" + p.flag + " §r"
                + style.line(p, 'f', true, true)
                + (p.reason.isEmpty() ? "" : " §7- " + p.reason));
        }

        if (include.nicks) for (Player p : players) {
            if (!p.nicked) continue;
            lines.add(prefix() + "§c⚠ §lNICK §r" + style.line(p, 'f', true, false));
        }

        return lines;
    }

    /**
     * The party chat equivalent, on a single line under one prefix.
     * Returns null when there is nothing worth a message. Never longer than PARTY_MAX.
     */
    public static String party(List<Player> all, Include include) {
        return party(all, include, Style.DEFAULT);
    }

    public static String party(List<Player> all, Include include, Style style) {
        List<Player> players = scope(all, include);

        List<String> parts = new ArrayList<>();
        String summary = include.summary ? summary(all) : null;
        if (summary != null) parts.add(summary);
        if (include.flags) for (Player p : players) {
            // Party chat is plain text, so colours are off. Flagged entries carry no stats.
            if (p.isFlagged()) parts.add(style.line(p, 'f', false, false) + " " + p.flag
                + (p.reason.isEmpty() ? "" : " (" + shorten(p.reason, PARTY_REASON) + ")"));
        }
        if (include.threats) for (Player p : threats(players)) {
            parts.add(style.line(p, 'f', false, true));
        }

        // Nicked players are counted, never named.
        int nicks = countNicks(players);
        // This counts within the scope, so it can only be non-zero when teammates are included.
        int mates = countNickedTeammates(players);
        if (include.nicks && nicks > 0) {
            parts.add(nickCount(nicks) + (mates > 0 ? " " + I18n.t("party.nicks_team", mates) : ""));
        }

        if (include.repeats) {
            List<String> names = new ArrayList<>();
            for (Player p : repeats(players)) names.add(p.name);
            if (!names.isEmpty()) parts.add(I18n.t("party.met", join(names, ", ")));
        }

        // Drop whole parts from the right rather than cutting one in half.
        while (!parts.isEmpty()) {
            String line = PARTY_PREFIX + join(parts, " | ");
            if (line.length() <= PARTY_MAX) return line;
            parts.remove(parts.size() - 1);
        }
        return null;
    }

    /**
     * The opponents' overview: their average ELO when known, else their average star and
     * combined FKDR; null when there is nothing to show.
     */
    static String summary(List<Player> all) {
        // Teammates are left out.
        int rated = 0;
        // The sum is a long so many large ELOs cannot overflow.
        long elo = 0;
        for (Player p : all) {
            if (p.teammate || p.elo < 0) continue;
            rated++;
            elo += p.elo;
        }
        // The ELO average wins whenever one opponent has an ELO. FKDR is summed, not averaged: for
        // example, stars 100 and 250 with FKDR 2.0 and 3.5 give star 175 and FKDR "5.5".
        if (rated > 0) return I18n.t("party.summary_elo", Math.round((double) elo / rated));
        int count = 0;
        long stars = 0;
        double fkdr = 0;
        for (Player p : all) {
            // Nicked players are skipped here, but not in the ELO average above when their ELO is
            // known.
            if (p.teammate || p.nicked || p.star < 0) continue;
            count++;
            stars += p.star;
            fkdr += p.fkdr;
        }
        if (count == 0) return null;
        return I18n.t("party.summary", Math.round((double) stars / count), ONE_DECIMAL.format(fkdr));
    }

    /** A big threat is someone worth naming live; nicked players are handled separately. */
    static List<Player> threats(List<Player> players) {
        List<Player> out = new ArrayList<>();
        for (Player p : players) if (p.bigThreat()) out.add(p);
        // The biggest threats first, then the highest stars.
        Collections.sort(out, new Comparator<Player>() {
            @Override public int compare(Player a, Player b) {
                // Highest threat first, then highest star. Only the first MAX_THREATS are
                // returned, possibly as a subList view.
                int t = b.threat.compareTo(a.threat);
                return t != 0 ? t : Integer.compare(b.star, a.star);
            }
        });
        return out.size() > MAX_THREATS ? out.subList(0, MAX_THREATS) : out;
    }

    /** Players met three or more times today. */
    static List<Player> repeats(List<Player> players) {
        List<Player> out = new ArrayList<>();
        for (Player p : players) if (p.repeat()) out.add(p);
        return out;
    }

    /** Teammates are excluded unless the setting is on. */
    static List<Player> scope(List<Player> players, Include include) {
        // With teammates included, the caller's own list is returned, not a copy.
        if (include.teammates) return players;
        List<Player> out = new ArrayList<>();
        for (Player p : players) if (!p.teammate) out.add(p);
        return out;
    }

    private static int countNickedTeammates(List<Player> players) {
        int n = 0;
        for (Player p : players) if (p.nicked && p.teammate) n++;
        return n;
    }

    /** The party line names nicked players by count, never by name. */
    private static String nickCount(int n) { return n == 1 ? I18n.t("alert.nick") : I18n.t("alert.nicks", n); }

    private static int countNicks(List<Player> players) {
        int n = 0;
        for (Player p : players) if (p.nicked) n++;
        return n;
    }

    /** The sound cues an alert can carry. */
    public enum Sound { THREAT, NICK, REPEAT, PARTY }

    /**
     * Which sound this alert deserves, in the same scope as its lines; null when there is nothing.
     */
    public static Sound sound(List<Player> all, Include include) {
        List<Player> players = scope(all, include);
        // Priority is repeat, then threat, then flag, then nick. Only include.flags and
        // include.teammates gate this: repeats, threats and nicks count whatever the other
        // switches say.
        if (!repeats(players).isEmpty()) return Sound.REPEAT;
        if (!threats(players).isEmpty()) return Sound.THREAT;
        if (include.flags) for (Player p : players) if (p.isFlagged()) return Sound.THREAT;
        if (countNicks(players) > 0) return Sound.NICK;
        return null;
    }

    /** One field of a line: colour codes and control characters out, length capped. */
    static String clean(String text, int max) {
        if (text == null) return "";
        // "§.?" removes the section sign and the code character after it. Control characters
        // become spaces, and whitespace runs collapse to one space.
        String t = text.replaceAll("§.?", "").replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return shorten(t, max);
    }

    private static String shorten(String text, int max) {
        // max must be at least 1. The result is at most max characters: for example, max 30 keeps
        // 29 characters plus "…".
        return text.length() <= max ? text : text.substring(0, max - 1).trim() + "…";
    }

    /**
     * Locale.ROOT keeps the dot as the separator. DecimalFormat rounds half-even, so 2.25 prints
     * as "2.2".
     */
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat(
        "0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /** The lead of a stacked alert line. */
    public static final String INDENT = "  §8▸ §r";

    private static String join(List<String> parts, String separator) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (out.length() > 0) out.append(separator);
            out.append(part);
        }
        return out.toString();
    }
}
