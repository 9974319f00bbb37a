package fr.elnonia.core.tab;

import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.DuelTitle;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatInput;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.threat.ThreatScorer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the rows the tab screen draws: one row of formatted cells per player,
 * sorted, with spectators appended at the bottom.
 */
public final class TabModel {

    /** How the non-spectator rows are ordered. */
    public enum Sort {
        TEAM,
        THREAT,
        STAR
    }

    /** Per-player facts the model reads. */
    public interface Lookup {
        PlayerResult result(UUID uuid);

        NickDetector.Verdict nick(LobbyPlayer player);

        /** Games shared with this player today. 0 if unknown. */
        default int gamesToday(LobbyPlayer player) {
            return 0;
        }

        /** The member's own mark on this player, or null. */
        default PersonalTags.Tag personalTag(LobbyPlayer player) {
            return null;
        }

        /** Urchin's tags on this player. Empty when there are none. */
        default List<UrchinTag> urchinTags(LobbyPlayer player) {
            return Collections.emptyList();
        }

        /** Whether this player is in the member's party. */
        default boolean inParty(LobbyPlayer player) {
            return false;
        }

        /** "" or a flagger label for this player. */
        default String flaggerLabel(LobbyPlayer player) {
            return "";
        }

        /** A verified cheat for this player, or null. */
        default String verifiedCheat(LobbyPlayer player) {
            return null;
        }

        /** Whether this player's stats must stay hidden. */
        default boolean hideStats(LobbyPlayer player) {
            return false;
        }

        /** The player's badge id, or null. */
        default String badge(LobbyPlayer player) {
            return null;
        }

        /** The player's RBW ranked card, or null. */
        default RbwStats rbw(LobbyPlayer player) {
            return null;
        }

        /** The duel kind whose title the title column reads, or null if unknown. */
        default String duelKind() {
            return null;
        }
    }

    /**
     * Its reason "hidden" is what cells() checks, so a player whose stats must stay hidden shows
     * "-" rather than the waiting mark.
     */
    private static final PlayerResult HIDDEN_RESULT = PlayerResult.unavailable("hidden");

    /** Shown until the player's stats have arrived. */
    static final String PENDING = "\u00a78\u2026";
    /** Shown when there is nothing to show. */
    static final String MISSING = "\u00a78-";
    /** Shown when the API did not report the value. */
    static final String HIDDEN = "\u00a77API";
    static final String NICK_TAG = "\u00a7c\u26a0 \u00a7lNICK";

    /** Pings at or below this are shown as missing. */
    static final int HIDDEN_PING_MS = 1;

    /**
     * Locale.ROOT keeps '.' as the decimal point and ',' as the grouping mark whatever the default
     * locale: 1.5 gives "1.50" and 12345 gives "12,345".
     */
    private static final DecimalFormat TWO_DECIMALS =
            new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
    private static final DecimalFormat GROUPED =
            new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private final ThreatScorer scorer;
    private final boolean showRanks;

    /** The Lookout watermark. */
    static final String LOOKOUT_MARK = "\u00a78[\u00a7bL\u00a78]\u00a7r ";

    public TabModel(ThreatScorer scorer) {
        this(scorer, false);
    }

    /**
     * @param showRanks whether to show the Hypixel rank in front of the name when
     * the prefix does not already carry one.
     */
    public TabModel(ThreatScorer scorer, boolean showRanks) {
        this.scorer = scorer;
        this.showRanks = showRanks;
    }

    /**
     * Party players are kept and the stat columns read Bedwars.
     */
    public List<TabRow> rows(List<LobbyPlayer> players, List<Column> columns, Sort sort, Lookup lookup) {
        return rows(players, columns, sort, lookup, false);
    }

    /**
     * @param hideParty skip the players in the member's party.
     */
    public List<TabRow> rows(List<LobbyPlayer> players, List<Column> columns, Sort sort, Lookup lookup,
                             boolean hideParty) {
        return rows(players, columns, sort, lookup, hideParty, GameMode.BEDWARS);
    }

    /**
     * @param mode which stats the stat columns read: Bedwars or a duels format.
     */
    public List<TabRow> rows(List<LobbyPlayer> players, List<Column> columns, Sort sort, Lookup lookup,
                             boolean hideParty, GameMode mode) {
        // Every non-spectator row gets an entry in stars, teams and ranks before the sort. The
        // non-ranked comparators unbox get() directly, so a sorted row without an entry would
        // throw.
        List<TabRow> rows = new ArrayList<TabRow>();
        // Taken once so every Urchin label in this pass is judged against the same instant.
        long now = System.currentTimeMillis();
        // Remember the star beside each row so the sort can reuse it.
        final Map<java.util.UUID, Integer> stars = new HashMap<java.util.UUID, Integer>();
        // What the title column reads. Resolved once, not per row.
        final String kind = mode == GameMode.BRIDGE ? "bridge" : lookup.duelKind();
        final Map<java.util.UUID, Integer> teams = new HashMap<java.util.UUID, Integer>();
        final Map<java.util.UUID, Integer> ranks = new HashMap<java.util.UUID, Integer>();
        // RBW elo for the ranked sort. -1 when the player has no RBW card.
        final Map<java.util.UUID, Integer> elos = new HashMap<java.util.UUID, Integer>();
        // Spectateurs : sans stats, ajoutés en bas du tableau après le tri.
        java.util.List<TabRow> spectators = new java.util.ArrayList<TabRow>();
        for (LobbyPlayer p : players) {
            // Spectators get an empty cell for each requested column except the name. They are not
            // scored, carry UNKNOWN and skip the party filter and the sort.
            if (p.spectator) {
                java.util.Map<Column, String> cells = new java.util.EnumMap<Column, String>(Column.class);
                for (Column c : columns) cells.put(c, "");
                cells.put(Column.NAME, "\u00a77" + p.name); // gris = spectateur
                spectators.add(new TabRow(p.uuid, cells, ThreatLevel.UNKNOWN, false, false, p.self, false, 'f', true));
                continue; // hors classement
            }
            // The member's own row is never counted as party, so hideParty can never remove it.
            final boolean party = !p.self && lookup.inParty(p);
            if (party && hideParty) {
                continue;   // the row is left out entirely
            }
            // A hidden player never reaches lookup.result.
            PlayerResult result = lookup.hideStats(p) ? HIDDEN_RESULT : lookup.result(p.uuid);
            // A null or not-ok result leaves stats null, which cells() turns into placeholders.
            BedwarsStats stats = result != null && result.isOk() ? result.stats : null;
            final boolean nicked = lookup.nick(p) == NickDetector.Verdict.NICKED;
            // The member's own row never carries a personal, Urchin or verified mark, so it can
            // never be confirmed or flagged by them.
            final PersonalTags.Tag own = p.self ? null : lookup.personalTag(p);
            final List<UrchinTag> urchin = p.self ? Collections.<UrchinTag>emptyList() : lookup.urchinTags(p);
            final UrchinTag.Level urchinLevel = UrchinTag.strongest(urchin);
            final String verified = p.self ? null : lookup.verifiedCheat(p);
            final boolean confirmed = urchinLevel == UrchinTag.Level.CONFIRMED || verified != null;
            // A FRIEND tag does not flag. It marks the row as partyMember instead, which keeps it
            // out of the lobby summary.
            final boolean flagged = (own != null && own.kind != PersonalTags.Kind.FRIEND)
                    || urchinLevel == UrchinTag.Level.CHEATER_REPORT
                    || urchinLevel == UrchinTag.Level.SNIPER;
            fr.elnonia.core.stats.ModeStats ms = mode.of(stats);
            // Whether stats are available for the mode in play.
            final boolean has = mode.bedwarsStats() ? stats != null : ms != null;
            // Duels formats are scored on the mode's own stats; Bedwars on the
            // full profile.
            ThreatLevel threat = mode.bedwarsStats()
                    ? scorer.score(ThreatInput.of(stats, nicked, confirmed, flagged))
                    : scorer.scoreMode(mode, ms, nicked, confirmed, flagged);
            final boolean friend = own != null && own.kind == PersonalTags.Kind.FRIEND;
            // Only counted for strangers: not for the member nor the party.
            final int met = (p.self || p.partyMember) ? 0 : lookup.gamesToday(p);
            // Badge, verified cheat, flagger and Urchin labels, single-spaced.
            final String labels = (badgeLabel(lookup.badge(p)) + " "
                    + verifiedLabel(verified) + " "
                    + lookup.flaggerLabel(p) + " "
                    + UrchinTag.label(urchin, now)).trim().replaceAll(" +", " ");
            // Stats are passed only when the mode in play has them. A duels player without mode
            // stats gets placeholders even if the Bedwars profile loaded.
            Map<Column, String> cells = cells(p, result, has ? stats : null, mode, ms, kind, nicked, threat, met, own, labels, columns);
            // Prefixe le rang Hypixel au pseudo. Seulement quand le rang n'est pas
            // déjà dans le préfixe, et jamais pour un nick.
            if (showRanks && mode != GameMode.RANKED && !nicked && stats != null && stats.rank != null
                    && !stats.rank.isEmpty() && cells.containsKey(Column.NAME)
                    && !ChatTextRank.hasRank(p.prefix)) {
                // The rank goes between the prefix and the name. It is skipped in RANKED, for
                // nicks, when the NAME column is not shown, or when the prefix already holds a
                // bracket.
                cells.put(Column.NAME, p.prefix + StatColors.rank(stats.rank)
                        + " \u00a7" + RankOrder.nameColor(p.prefix, p.teamColor) + p.name);
            }
            // RBW card. Skipped for a nick and when the stats are hidden.
            RbwStats rbw = nicked || lookup.hideStats(p) ? null : lookup.rbw(p);
            // Overwrites the MISSING placeholders value() put in the RBW columns that are shown.
            fillRanked(cells, rbw);
            // -1 marks no card. Under the higher-first elo order such a player sorts after any
            // card with a non-negative elo.
            elos.put(p.uuid, rbw == null ? -1 : rbw.elo);
            rows.add(new TabRow(p.uuid, cells, threat, nicked, p.partyMember || friend, p.self, party, p.teamColor));
            // Sort key: -1 with no stats, the Bedwars star, else the duels star, else the duels
            // wins. A duels player with no star and 340 wins sorts as 340.
            stars.put(p.uuid, !has ? -1
                    : mode.bedwarsStats() ? stats.star
                    : (ms.star != null ? ms.star : ms.wins));
            teams.put(p.uuid, teamIndex(p));
            // In RANKED no Hypixel rank is passed, so only the prefix decides the rank order.
            ranks.put(p.uuid, RankOrder.of(p.prefix, stats != null && mode != GameMode.RANKED ? stats.rank : null));
        }
        // RANKED ignores the sort argument.
        if (mode == GameMode.RANKED) {
            // Team, then rank, then elo, then name.
            Collections.sort(rows, rankedOrder(teams, ranks, elos));
        } else {
            Collections.sort(rows, comparator(sort, stars, teams, ranks));
        }
        // Added after sorting, so spectators always come last, in input order.
        rows.addAll(spectators);
        return rows;
    }

    /** Whether a tab prefix already carries a rank. */
    static final class ChatTextRank {
        private ChatTextRank() {}

        /**
         * Vrai si le préfixe porte déjà un rang (ex. "[ADMIN] ", "[MVP++] ") :
         * tout crochet dans le préfixe sans couleurs signifie que le rang est déjà là.
         */
        static boolean hasRank(String prefix) {
            // Any '[' left after stripping counts, e.g. "[MVP+] ". A null prefix never counts.
            return prefix != null && fr.elnonia.core.chat.ChatText.strip(prefix).contains("[");
        }
    }

    /** Fills the RBW cells that are shown from the card; a dash when there is no card. */
    private static void fillRanked(Map<Column, String> cells, RbwStats r) {
        // Only columns already in the map are written; columns not shown stay absent.
        for (Column c : new Column[]{Column.RBW, Column.RBW_RANK, Column.RBW_WLR,
                Column.RBW_WINS, Column.RBW_MVPS, Column.RBW_WS, Column.RBW_POS}) {
            if (!cells.containsKey(c)) continue;
            if (r == null) {
                cells.put(c, MISSING);
                continue;
            }
            // With no losses the ratio is the win count.
            final double wlr = r.losses == 0 ? r.wins : (double) r.wins / r.losses;
            switch (c) {
                case RBW: cells.put(c, r.cell()); break;
                case RBW_RANK: cells.put(c, "\u00a7" + RbwStats.colorOf(r.rank)
                        + (r.rank == null ? "?" : r.rank)); break;
                case RBW_WLR: cells.put(c, "\u00a7" + StatColors.wlr(wlr) + TWO_DECIMALS.format(wlr)); break;
                case RBW_WINS: cells.put(c, "\u00a7f" + GROUPED.format(r.wins)); break;
                case RBW_MVPS: cells.put(c, "\u00a7e" + GROUPED.format(r.mvps)); break;
                // The colour is picked from the streak floored at 0, but the text shows the raw
                // value, so -3 prints as "-3" in the zero-streak colour.
                case RBW_WS: cells.put(c, "\u00a7" + StatColors.winstreak(Math.max(0, r.streak)) + r.streak); break;
                // Only RBW_POS reaches here; a null position shows a dash.
                default: cells.put(c, r.position == null ? MISSING
                        : "\u00a77#\u00a7f" + r.position); break;
            }
        }
    }

    /** The threat line for the whole lobby. */
    public static String summary(List<TabRow> rows) {
        List<ThreatLevel> levels = new ArrayList<ThreatLevel>();
        for (TabRow r : rows) {
            // The member and the party are not opponents.
            if (!r.self && !r.partyMember) {
                levels.add(r.threat);
            }
        }
        ThreatLevel lobby = ThreatScorer.lobby(levels);
        return "\u00a77" + I18n.t("threat.line",
                "\u00a7" + lobby.colorCode + I18n.t("threat." + lobby.name()));
    }

    private static Map<Column, String> cells(LobbyPlayer p, PlayerResult result, BedwarsStats s, GameMode mode,
                                             fr.elnonia.core.stats.ModeStats ms, String kind, boolean nicked,
                                             ThreatLevel threat, int met, PersonalTags.Tag own,
                                             String labels, List<Column> columns) {
        Map<Column, String> cells = new EnumMap<Column, String>(Column.class);
        // Missing data and a missing game have to look different: "…" is worth
        // waiting on, "-" is not.
        final boolean waiting = result == null
                || (PlayerResult.UNAVAILABLE.equals(result.status) && !"hidden".equals(result.reason));
        // A nick shows "?", a result still worth waiting for shows "…", anything else "-". Waiting
        // means no result yet, or unavailable for any reason but "hidden".
        final String empty = nicked ? "\u00a77?" : (waiting ? PENDING : MISSING);
        for (Column c : columns) {
            // value() reads s for the stat columns, so only columns that read nothing from s may
            // be fromGame.
            cells.put(c, (s != null || c.fromGame)
                    ? value(c, p, s, mode, ms, kind, nicked, threat, met, own, labels)
                    : empty);
        }
        return cells;
    }

    private static String value(Column c, LobbyPlayer p, BedwarsStats s, GameMode mode,
                                fr.elnonia.core.stats.ModeStats ms, String kind, boolean nicked,
                                ThreatLevel threat, int met, PersonalTags.Tag own, String labels) {
        // Hors Bedwars, les colonnes de stats sont lues dans les stats du mode ; les
        // colonnes RBW, nom, vie, ping, tags, menace et niveau suivent le calcul habituel.
        if (!mode.bedwarsStats()) {
            // Outside Bedwars, only the columns listed here take the shared path below; every
            // other column is read from the mode stats.
            switch (c) {
                case RBW: case RBW_RANK: case RBW_WLR: case RBW_WINS: case RBW_MVPS:
                case RBW_WS: case RBW_POS: case NAME: case HP: case PING: case TAGS:
                case THREAT: case LEVEL:
                    break; // calcul habituel ci-dessous
                default:
                    return modeValue(c, ms, kind);
            }
        }
        switch (c) {
            // Filled afterwards from the RBW card.
            case RBW:
            case RBW_RANK:
            case RBW_WLR:
            case RBW_WINS:
            case RBW_MVPS:
            case RBW_WS:
            case RBW_POS:
                return MISSING;
            case NAME:
                return p.prefix + "\u00a7"
                        + fr.elnonia.core.tab.RankOrder.nameColor(p.prefix, p.teamColor) + p.name;
            case HP:
                // A negative health means unknown.
                return p.health < 0 ? MISSING : "\u00a7" + StatColors.health(p.health) + p.health;
            case PING:
                // Pings of 0 or 1 ms show as missing.
                return p.pingMs <= HIDDEN_PING_MS ? MISSING : "\u00a7" + StatColors.ping(p.pingMs) + p.pingMs;
            case TAGS:
                return tags(nicked, met, own, labels);
            case THREAT:
                return "\u00a7" + threat.colorCode + "\u25a0";
            case STAR:
                return StatColors.star(s.star);
            case LEVEL:
                // The cast truncates: 152.9 shows as 152.
                return "\u00a7f" + (int) s.networkLevel;
            case FKDR:
                return "\u00a7" + StatColors.fkdr(s.fkdr) + TWO_DECIMALS.format(s.fkdr);
            case WLR:
                return "\u00a7" + StatColors.wlr(s.wlr) + TWO_DECIMALS.format(s.wlr);
            case BBLR:
                return "\u00a7" + StatColors.bblr(s.bblr) + TWO_DECIMALS.format(s.bblr);
            case WS:
                // null means the API did not report the streak, not that it is zero.
                return s.winstreak == null ? HIDDEN
                        : "\u00a7" + StatColors.winstreak(s.winstreak) + s.winstreak;
            case FINALS:
                return "\u00a7f" + GROUPED.format(s.finalKills);
            case KILLS:
                return "\u00a7f" + GROUPED.format(s.kills);
            case INDEX:
                // Math.round rounds half up: 1234.5 shows as "1,235".
                return "\u00a7f" + GROUPED.format(Math.round(s.index()));
            case KDR:
                // KDR is coloured on the FKDR scale.
                return "\u00a7" + StatColors.fkdr(s.kdr) + TWO_DECIMALS.format(s.kdr);
            case WINS:
                return "\u00a7f" + GROUPED.format(s.wins);
            case GOALS:
                // Bedwars has no goals.
                return MISSING;
            case TITLE:
                return MISSING;
            default:
                // A new Column constant must be handled here, or building a row throws.
                throw new IllegalStateException(c.name());
        }
    }

    /** The column as read from the stats of a duels mode. */
    private static String modeValue(Column c, fr.elnonia.core.stats.ModeStats ms, String kind) {
        switch (c) {
            case STAR:
                return ms.star == null ? MISSING : "\u00a7e" + ms.star + "\u22c6";
            case WLR: return "\u00a7" + StatColors.wlr(ms.wlr) + TWO_DECIMALS.format(ms.wlr);
            case WS:
                return ms.winstreak == null ? HIDDEN
                        : "\u00a7" + StatColors.winstreak(ms.winstreak) + ms.winstreak;
            case WINS: return "\u00a7f" + GROUPED.format(ms.wins);
            case KILLS: return "\u00a7f" + GROUPED.format(ms.kills);
            case KDR: return "\u00a7" + StatColors.fkdr(ms.kdr) + TWO_DECIMALS.format(ms.kdr);
            case GOALS: return ms.goals == null ? MISSING : "\u00a7f" + GROUPED.format(ms.goals);
            case TITLE: return title(ms, kind);
            // Columns with no duels value (FKDR, BBLR, FINALS, INDEX...) show a dash.
            default: return MISSING;
        }
    }

    /**
     * The duel title: the mode's own title, else the one for the given kind,
     * else the all-modes title.
     */
    static String title(fr.elnonia.core.stats.ModeStats ms, String kind) {
        // A title set on the mode wins, and the kind is then ignored; it is formatted with the key
        // "bridge". With neither a title nor a titles map, or an empty formatted text, the cell
        // shows a dash.
        DuelTitle t = ms.title;
        String key = "bridge";
        if (t == null && ms.titles != null) {
            key = kind;
            t = kind == null ? null : ms.titles.get(kind);
            if (t == null) {
                key = DuelTitle.ALL_MODES;
                t = ms.titles.get(DuelTitle.ALL_MODES);
            }
        }
        String text = t == null ? "" : t.format(key);
        return text.isEmpty() ? MISSING : text;
    }

    /** Developer badge (a gold star), or "" for anyone else. */
    static String badgeLabel(String badge) {
        // Only the exact id "DEV" gets a label; any other badge gives "".
        return badge == null || !"DEV".equals(badge)
                ? "" : "\u00a76\u00a7l\u2726 " + I18n.t("badge.DEV") + "\u00a7r";
    }

    /** "" or the verified-cheat warning, for the tags cell. */
    static String verifiedLabel(String cheat) {
        return cheat == null ? ""
                : LOOKOUT_MARK + "\u00a74\u00a7l" + I18n.t("verified.tag") + "\u00a7r";
    }

    /** Personal tag, other labels, nick, then games count, separated by spaces. */
    static String tags(boolean nicked, int met) {
        return tags(nicked, met, null);
    }

    static String tags(boolean nicked, int met, PersonalTags.Tag own) {
        return tags(nicked, met, own, "");
    }

    static String tags(boolean nicked, int met, PersonalTags.Tag own, String labels) {
        String out = own == null ? "" : "\u00a7" + own.kind.colorCode
                + "\u00a7l" + I18n.t("tag." + own.kind.name());
        // A part gets a leading space only when something comes before it, so the cell never
        // starts with a space.
        if (!labels.isEmpty()) out += (out.isEmpty() ? "" : " ") + labels;
        if (nicked) out += (out.isEmpty() ? "" : " ") + NICK_TAG;
        // Games shared today: grey from 2, gold from 3.
        if (met >= 2) out += (out.isEmpty() ? "" : " ") + (met >= 3 ? "\u00a76" : "\u00a77") + met + "\u00d7";
        return out;
    }

    /**
     * Team colour as a sortable index. A white name without a team prefix
     * sorts after every team.
     */
    static int teamIndex(LobbyPlayer p) {
        // The returned numbers, not the case order, decide the sort: 'c' first, then '1'/'9',
        // '2'/'a', '6'/'e', '3'/'b', 'f', '5'/'d', '7'/'8', any other code, and a teamless white
        // name last at 99.
        char c = p.teamColor;
        // Blanc sans préfixe d'équipe : pas d'équipe, en fin de liste.
        if (c == 'f' && !RankOrder.isTeamPrefix(p.prefix)) return 99;
        switch (c) {
            case 'c': return 0;
            case '1': case '9': return 1;
            case '2': case 'a': return 2;
            case '7': case '8': return 7;
            case '3': case 'b': return 4;
            case 'f': return 5;
            case '5': case 'd': return 6;
            case '6': case 'e': return 3;
            default: return 8;
        }
    }

    /**
     * Ranked order: by team, then higher rank first, then higher elo first,
     * then by name.
     */
    private static Comparator<TabRow> rankedOrder(
            final Map<java.util.UUID, Integer> teams, final Map<java.util.UUID, Integer> ranks,
            final Map<java.util.UUID, Integer> elos) {
        return new Comparator<TabRow>() {
            @Override public int compare(TabRow a, TabRow b) {
                // Missing entries fall back to team 99, rank -1 and elo -1.
                int ta = value(teams, a, 99), tb = value(teams, b, 99);
                if (ta != tb) return Integer.compare(ta, tb);
                int ra = value(ranks, a, -1), rb = value(ranks, b, -1);
                // Arguments swapped: the higher rank comes first.
                if (ra != rb) return Integer.compare(rb, ra);
                // Inside a rank, the higher elo first.
                int ea = value(elos, a, -1), eb = value(elos, b, -1);
                if (ea != eb) return Integer.compare(eb, ea);
                // Last tie-break: the uncoloured name, case-insensitive.
                return ChatTextName.of(a).compareToIgnoreCase(ChatTextName.of(b));
            }
            private int value(Map<java.util.UUID, Integer> m, TabRow r, int none) {
                Integer v = m.get(r.uuid); return v == null ? none : v;
            }
        };
    }

    /** Strip color codes from the player name cell for plain-text sort. */
    private static final class ChatTextName {
        static String of(TabRow r) {
            String n = r.cell(Column.NAME);
            // A row without a NAME cell sorts as "".
            return n == null ? "" : fr.elnonia.core.chat.ChatText.strip(n);
        }
    }

    private static Comparator<TabRow> comparator(
            Sort sort, final Map<java.util.UUID, Integer> stars,
            final Map<java.util.UUID, Integer> teams, final Map<java.util.UUID, Integer> ranks) {
        // Threat first (higher = more dangerous = on top), then star.
        final Comparator<TabRow> byThreat = new Comparator<TabRow>() {
            @Override public int compare(TabRow a, TabRow b) {
                // Enum compareTo follows declaration order, so ThreatLevel must stay declared from
                // least to most dangerous for the most dangerous to land on top.
                int t = b.threat.compareTo(a.threat);
                // Equal threat: higher star first; -1 (no stats) sorts below every real value.
                return t != 0 ? t : stars.get(b.uuid).compareTo(stars.get(a.uuid));
            }
        };
        switch (sort) {
            case STAR:
                return new Comparator<TabRow>() {
                    @Override public int compare(TabRow a, TabRow b) {
                        // Star sort: higher star first, then by threat.
                        int s = stars.get(b.uuid).compareTo(stars.get(a.uuid));
                        return s != 0 ? s : byThreat.compare(a, b);
                    }
                };
            case THREAT:
                return byThreat;
            case TEAM:
            default:
                return new Comparator<TabRow>() {
                    @Override public int compare(TabRow a, TabRow b) {
                        // Team index ascending, then rank descending.
                        int t = teams.get(a.uuid).compareTo(teams.get(b.uuid));
                        if (t != 0) return t;
                        int r = ranks.get(b.uuid).compareTo(ranks.get(a.uuid));
                        if (r != 0) return r;    // more important rank first
                        // Inside a team, the most dangerous player first.
                        int by = byThreat.compare(a, b);
                        if (by != 0) return by;
                        // Même équipe, même rang, même menace : alphabétique sur le
                        // pseudo sans couleurs.
                        return ChatTextName.of(a).compareToIgnoreCase(ChatTextName.of(b));
                    }
                };
        }
    }

}
