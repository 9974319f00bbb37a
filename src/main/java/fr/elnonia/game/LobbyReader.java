package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.Locraw;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.net.SharedPings;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.RankOrder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.world.WorldSettings;

/**
 * Reads the current lobby from the client's tab list and scoreboard.
 *
 * <p>A row's team colour is the one its scoreboard team prefix carries. Health comes from the
 * list objective, a heart below-name objective, or else the live entity.
 */
final class LobbyReader {

    /** The spectator game type, worn by eliminated players' tab rows. */
    private static final WorldSettings.GameType SPECTATOR =
            WorldSettings.GameType.SPECTATOR;

    /** The legacy LIST slot, the tab list's objective. */
    private static final int LIST_SLOT = 0;

    /** The legacy SIDEBAR slot, the scoreboard on the right. */
    private static final int SIDEBAR_SLOT = 1;

    /**
     * Replaced as a whole on every refresh and always unmodifiable once filled.
     */
    private List<LobbyPlayer> players = Collections.emptyList();

    /** Tab-list entries keyed by uuid. */
    private Map<UUID, NetworkPlayerInfo> infos = Collections.emptyMap();

    /** The current game mode. */
    private GameMode mode;

    /** The duel kind when parsed from the sidebar. */
    private String duelKind;

    /** The sidebar lines as of the last refresh. */
    private List<String> sidebarLines = Collections.emptyList();

    /** @return the sidebar lines as of the last refresh. */
    List<String> sidebar() {
        return sidebarLines;
    }

    /** The sidebar title as of the last refresh, stripped of formatting. */
    private String sidebarTitle = "";

    /** The game from the last /locraw answer, used when the sidebar names none. */
    private GameMode locrawMode;

    /** The raw mode key from the last /locraw answer. Empty when unset. */
    private String locrawModeKey = "";

    /** The last /locraw answer as text. Empty when none was seen. */
    private String locraw = "";

    /** @return the sidebar title as of the last refresh. */
    String sidebarTitle() {
        return sidebarTitle;
    }

    /** @return the last /locraw answer as text, empty when none was seen. */
    String locraw() {
        return locraw;
    }

    /** @return the current mode's locraw key. Empty when unknown. */
    String modeKey() {
        return locrawModeKey;
    }

    /** The server name from the last /locraw answer. */
    private String server = "";

    /** Set once a ranked server was seen; cleared when the world goes away. */
    private boolean rankedNetwork;

    /** The last known mode, kept while the current one is unknown. */
    private GameMode lastMode;

    /**
     * The mode as the sidebar or locraw shows it, without the ranked override and without the
     * last-mode fallback that {@link #mode()} applies.
     */
    private GameMode ownMode;

    /** @return the server name from the last /locraw answer. */
    String server() {
        return server;
    }

    /** Takes over the server, game and mode key of a /locraw answer. */
    void useLocraw(Locraw where) {
        // A null server is stored as empty, so server() never returns null.
        server = where.server == null ? "" : where.server;
        locrawMode = where.game();
        locrawModeKey = where.mode;
        locraw = where.toString();
    }

    /** Forgets the locraw answer, the remembered teams and the health samples of the old world. */
    void worldChanged() {
        locrawMode = null;
        locrawModeKey = "";
        locraw = "";
        // The pregame rosters are dropped only when team colours had been remembered, so a roster
        // learned before any team prefix showed up survives the move into the game world.
        if (!gameTeams.isEmpty()) {
            pregameMine.clear();
            pregameTheirs.clear();
        }
        gameTeams.clear();
        lastHealth.clear();
    }

    /**
     * Team colour and letter per lowercased name, remembered from team prefixes. They take over
     * once a player's prefix turns generic, as a spectator's does, so the row keeps its team.
     */
    private final Map<String, char[]> gameTeams = new HashMap<>();

    /** The party tracker. */
    private final PartyTracker party;

    /** @return the mode as the lobby itself shows it, {@code null} off the server. */
    GameMode ownMode() {
        return ownMode;
    }

    /** Whether any team colours have been remembered in this world. */
    boolean teamsSeen() {
        return !gameTeams.isEmpty();
    }

    LobbyReader(PartyTracker party) {
        this.party = party;
    }

    /** Rebuilds the view from the tab list and the scoreboard. */
    void refresh() {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient handler = mc.func_147114_u();
        if (mc.field_71441_e == null || mc.field_71439_g == null || handler == null) {
            players = Collections.emptyList();
            infos = Collections.emptyMap();
            mode = null;
            // Only a missing world resets the sticky state. A missing player or handler with a
            // world still there clears the view but keeps the ranked flag, last mode and
            // remembered teams.
            if (mc.field_71441_e == null) {
                rankedNetwork = false;
                lastMode = null;
                ownMode = null;
                gameTeams.clear();
                pregameMine.clear();
                pregameTheirs.clear();
            }
            return;
        }

        Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        ScoreObjective sidebar = scoreboard.func_96539_a(SIDEBAR_SLOT);
        List<String> lines = sidebar == null ? Collections.emptyList()
                : sidebarLines(scoreboard, sidebar);
        this.sidebarTitle = sidebar == null ? ""
                : ChatText.strip(sidebar.func_96678_d());
        GameMode fromSidebar = sidebar == null ? null
                : GameMode.fromSidebar(sidebarTitle, lines);
        mode = fromSidebar != null ? fromSidebar : locrawMode;
        ServerData serverData = mc.func_147104_D();
        // ownMode is taken here, before the ranked override and the last-mode fallback below, so
        // it shows only what the sidebar or locraw said.
        ownMode = mode;
        // rankedNetwork only turns on here and only turns off in the no-world branch above, so it
        // outlasts server swaps within the session.
        if ((serverData != null && GameMode.rankedServer(serverData.field_78845_b)) || mode == GameMode.RANKED) {
            rankedNetwork = true;
        }
        if (rankedNetwork) {
            mode = GameMode.RANKED; // swaps to non-ranked servers keep the label
        }
        // This runs after the ranked override, so on a ranked network lastMode becomes RANKED and
        // the fallback keeps that label too.
        if (mode == null) {
            mode = lastMode; // keep the last known mode
        } else {
            lastMode = mode;
        }
        duelKind = mode == GameMode.DUELS ? GameMode.duelKind(lines) : null;
        sidebarLines = lines;

        ScoreObjective healthObjective = scoreboard.func_96539_a(LIST_SLOT);
        ScoreObjective belowName = scoreboard.func_96539_a(BELOW_NAME_SLOT);
        UUID self = mc.field_71439_g.func_110124_au();

        List<LobbyPlayer> read = new ArrayList<>();
        Map<UUID, NetworkPlayerInfo> byUuid = new HashMap<>();
        Set<UUID> hidden = new HashSet<>();
        // A replay needs both a "zzhdr" tab entry and a replay mark on the sidebar. Either one
        // alone reads the world as a normal lobby.
        replay = isReplay(handler) && sidebarSaysReplay(sidebarTitle, lines);
        if (replay) {
            String id = replayId(lines);
            if (id != null) lastReplay = id;
            players = Collections.unmodifiableList(withParty(withTeammates(replayPlayers(
                    mc, scoreboard, healthObjective)), party));
            // byUuid is still empty at this point, so in a replay info(uuid) answers null for
            // every row.
            this.infos = byUuid;
            return;
        }
        for (NetworkPlayerInfo info : handler.func_175106_d()) {
            UUID uuid = info.func_178845_a().getId();
            String name = info.func_178845_a().getName();
            if (uuid == null || name == null) {
                continue;
            }
            // "zzhdr" entries are dropped from normal lobbies as well as from replays.
            if (NickDetector.isNpc(uuid) || !ChatText.isPlayerName(name)
                    || name.toLowerCase(Locale.ROOT).startsWith("zzhdr")) {
                continue;
            }
            if (hideNpcs && looksLikeNpc(name)) {
                continue;
            }

            ScorePlayerTeam team = scoreboard.func_96509_i(name);
            // Scrambled segments are removed before the colour is read, so codes inside a §k run
            // cannot set the row's colour.
            String prefix = withoutScrambled(team == null ? "" : team.func_96668_e());
            // On a ranked server, rows with a plain white look and no remembered team are hidden.
            if (hideNpcs && rankedNetwork && !uuid.equals(self) && whiteNoPrefix(team, prefix)
                    && !gameTeams.containsKey(
                            name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            char color = teamColor(prefix);
            String key = name.toLowerCase(Locale.ROOT);
            String shownName = info.func_178854_k() == null ? "" : info.func_178854_k().func_150254_d();
            if (scrambledName(shownName, name)) {
                hidden.add(uuid);
            }
            // A spectator only teaches a team when none is remembered yet; others overwrite it.
            boolean spectating = info.func_178848_b() == SPECTATOR;
            // A white prefix is still remembered when it counts as a team prefix, so white teams
            // are kept as well.
            if (color != 'f' || RankOrder.isTeamPrefix(prefix)) {
                char letter = letterOf(prefix, color);
                if (!spectating) {
                    gameTeams.put(key, new char[] { color, letter });
                } else if (!gameTeams.containsKey(key)) {
                    // A spectator's row teaches a team only when nothing is remembered for that
                    // name yet.
                    gameTeams.put(key, new char[] { color, letter });
                }
            }
            // Spectators and rows without a team prefix show their remembered team.
            char[] had = gameTeams.get(key);
            // The override applies to spectators and to rows whose prefix is no team prefix. A
            // live team prefix keeps its own colour.
            if (had != null && (spectating || !RankOrder.isTeamPrefix(prefix))) {
                color = had[0];
                prefix = "\u00a77\u00a7l" + had[1] + " \u00a77";
            }
            // The own measured ping beats the one the tab reports.
            int ping = uuid.equals(self) && SelfPing.ms() > 0 ? SelfPing.ms()
                    : SharedPings.shown(uuid, info.func_178853_c(),
                            System.currentTimeMillis());
            read.add(new LobbyPlayer(uuid, name, color, prefix,
                    ping,
                    uuid.equals(self), false, steadyHealth(key,
                            health(mc, scoreboard, healthObjective, belowName, name))));
            byUuid.put(uuid, info);
        }
        // The order matters. Pregame colours go on first so withTeammates can match them, and
        // withParty skips rows withTeammates already marked.
        players = Collections.unmodifiableList(
                withParty(withTeammates(withPregameTeams(read)), party));
        this.infos = byUuid;
        this.anonymous = hidden;
    }

    /**
     * @return whether this player's tab name is scrambled with the real name no longer
     *         readable in it.
     */
    boolean anonymous(UUID uuid) {
        return anonymous.contains(uuid);
    }

    /**
     * Replaced on every non-replay refresh.
     */
    private Set<UUID> anonymous = Collections.emptySet();

    /** Lowercased names from the last "Your Team:" chat line. */
    private final Set<String> pregameMine = new HashSet<>();
    /** Lowercased names from the last "Enemy Team:" chat line. */
    private final Set<String> pregameTheirs = new HashSet<>();

    /** @return lowercased names of our team for the upcoming game. */
    Set<String> pregameMine() {
        // Returns a sorted copy, so callers cannot change the stored roster.
        return new TreeSet<>(pregameMine);
    }

    /**
     * Learns a pregame team line. Each line replaces the previous list of its side outright.
     *
     * @param plain the formatting-free chat line.
     * @return whether the line carried a team roster and was learned.
     */
    boolean pregameTeamLine(String plain) {
        String t = plain == null ? "" : plain.trim();
        // The line is trimmed first, so leading spaces before the header still match.
        Set<String> into = t.startsWith("Your Team:") ? pregameMine
                : t.startsWith("Enemy Team:") ? pregameTheirs : null;
        if (into == null) {
            return false;
        }
        // The side is cleared before parsing, so a roster line without one valid name empties that
        // side and still returns true.
        into.clear();
        // The header contains the first colon, so everything after it is the comma-separated
        // roster.
        for (String n : t.substring(t.indexOf(':') + 1).split(",")) {
            String name = n.trim();
            if (ChatText.isPlayerName(name)) {
                into.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return true;
    }

    /**
     * Paints the pregame teams onto white rows: green for our team, red for the enemy. Rows
     * that already carry a team colour keep it.
     */
    private List<LobbyPlayer> withPregameTeams(List<LobbyPlayer> read) {
        if (pregameMine.isEmpty() && pregameTheirs.isEmpty()) {
            return read;
        }
        List<LobbyPlayer> out = new ArrayList<>(read.size());
        for (LobbyPlayer p : read) {
            String k = p.name.toLowerCase(Locale.ROOT);
            boolean mine = pregameMine.contains(k);
            boolean theirs = pregameTheirs.contains(k);
            // Only white rows are painted. A name on both lists goes green, because mine is
            // checked first.
            if ((!mine && !theirs) || p.teamColor != 'f') {
                out.add(p); // not listed, or already coloured; leave it alone
                continue;
            }
            char c = mine ? 'a' : 'c';
            String rank = ChatText.strip(
                    p.prefix == null ? "" : p.prefix).trim();
            // For example, rank "[MVP+]" on our team gives "§a§lG §a§7[MVP+] §a". With no rank the
            // result is "§a§lG §a".
            String prefix = "\u00a7" + c + "\u00a7l" + (mine ? "G" : "R")
                    + " \u00a7" + c + (rank.isEmpty() ? "" : "\u00a77" + rank + " \u00a7" + c);
            out.add(new LobbyPlayer(p.uuid, p.name, c, prefix,
                    p.pingMs, p.self, p.partyMember, p.health, p.spectator));
        }
        return out;
    }

    /** Master switch for hiding NPC rows. */
    static volatile boolean hideNpcs = true;
    /** Names of NPC rows ("npc_ff16598deb85", "cit-..."). */
    private static final Pattern NPC_NAME =
            Pattern.compile("(?i)^npc[_-]?[0-9a-f]{4,12}$|^cit-[0-9a-f]+$");

    /**
     * Whether a row shows no visible prefix text, no suffix text, and a white (or no) colour.
     */
    private static boolean whiteNoPrefix(ScorePlayerTeam team, String prefix) {
        if (!ChatText.strip(prefix == null ? "" : prefix).trim().isEmpty()) {
            return false;
        }
        char c = 'f';
        String p = prefix == null ? "" : prefix;
        // The scan runs from the end, so the last colour code wins. It starts at length - 2 so
        // that i + 1 is always in range. An empty prefix stays 'f'.
        for (int i = p.length() - 2; i >= 0; i--) {
            if (p.charAt(i) == '\u00a7' && "0123456789abcdef".indexOf(
                    Character.toLowerCase(p.charAt(i + 1))) >= 0) {
                c = Character.toLowerCase(p.charAt(i + 1));
                break;
            }
        }
        if (team != null) {
            String suffix = team.func_96663_f();
            if (suffix != null && !ChatText.strip(suffix).trim().isEmpty()) {
                return false;
            }
        }
        return c == 'f' || c == '\0';
    }

    static boolean looksLikeNpc(String name) {
        return name != null && NPC_NAME.matcher(name).matches();
    }

    /** Whether the current world is a replay. */
    private boolean replay;

    /** Replay names resolved to real uuids, keyed by lowercased name. */
    private final Map<String, UUID> resolved = new ConcurrentHashMap<>();

    /** @return whether the current world is a replay. */
    boolean inReplay() {
        return replay;
    }

    /** The id of the replay watched now or last, or null before one. */
    private volatile String lastReplay;

    String lastReplay() {
        return lastReplay;
    }

    /** Records a resolved replay name. */
    void resolve(String name, UUID uuid) {
        if (name != null && uuid != null) {
            resolved.put(name.toLowerCase(Locale.ROOT), uuid);
        }
    }

    /** @return whether the name is already resolved. */
    boolean isResolved(String name) {
        return resolved.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the sidebar title or one of its lines marks a replay. */
    static boolean sidebarSaysReplay(String title, List<String> lines) {
        // The checks ignore case. Any line that starts with "GAME ID" also marks a replay.
        if (title != null && title.toUpperCase(Locale.ROOT).contains("REPLAY")) {
            return true;
        }
        for (String line : lines) {
            String l = line.toUpperCase(Locale.ROOT);
            if (l.contains("REPLAY") || l.startsWith("GAME ID")) {
                return true;
            }
        }
        return false;
    }

    /** The id on a sidebar line "GAME ID …" (a colon after it is allowed), or null. */
    static String replayId(List<String> lines) {
        for (String line : lines) {
            if (line.toUpperCase(Locale.ROOT).startsWith("GAME ID")) {
                String id = line.substring(7).replaceFirst("^[:\\s]+", "").trim();
                if (!id.isEmpty()) return id;
            }
        }
        return null;
    }

    /** Whether the tab holds any "zzhdr" entry, as replay worlds do. */
    private static boolean isReplay(NetHandlerPlayClient handler) {
        for (NetworkPlayerInfo info : handler.func_175106_d()) {
            String name = info.func_178845_a().getName();
            if (name != null && name.toLowerCase(Locale.ROOT).startsWith("zzhdr")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rows of a replay: one per named player entity in the world, then every tab player
     * without a body (and the viewer) as a spectator row.
     */
    private List<LobbyPlayer> replayPlayers(Minecraft mc, Scoreboard scoreboard,
            ScoreObjective healthObjective) {
        // Best-scored entity per name: a replay can hold more than one body wearing a name.
        Map<String, EntityPlayer> best = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        String viewer = mc.field_71439_g.func_70005_c_();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // The viewer's own entity never gets a body row. The viewer is added as a spectator
            // row by the tab loop below.
            if (p == mc.field_71439_g) {
                continue;
            }
            String name = replayName(p);
            if (name == null || name.toLowerCase(Locale.ROOT).startsWith("zzhdr")) {
                continue;
            }
            // A body wearing the viewer's name counts only when it is on a team.
            boolean onTeam = scoreboard.func_96509_i(name) != null;
            if (!onTeam && name.equalsIgnoreCase(viewer)) {
                continue;
            }
            String key = name.toLowerCase(Locale.ROOT);
            EntityPlayer had = best.get(key);
            // On a tie the first body seen is kept.
            if (had != null && score(had) >= score(p)) {
                continue;
            }
            best.put(key, p);
            names.put(key, name);
        }
        List<LobbyPlayer> read = new ArrayList<>();
        for (Map.Entry<String, EntityPlayer> e : best.entrySet()) {
            EntityPlayer p = e.getValue();
            String name = names.get(e.getKey());
            // Resolved names use their real uuid; the rest a stable per-name placeholder.
            UUID uuid = resolved.get(e.getKey());
            if (uuid == null) {
                uuid = placeholder(name);
            }

            ScorePlayerTeam team = scoreboard.func_96509_i(name);
            String prefix = team == null ? "" : team.func_96668_e();
            char color = teamColor(prefix);
            // Without a team prefix, try the team name, then the display name, then the armour.
            if (color == 'f' && team != null) {
                color = colorOfTeamName(team.func_96661_b());
            }
            if (color == 'f') {
                color = colorOfDisplayName(p);
            }
            if (color == 'f') {
                color = colorOfArmour(p);
            }
            // Only the list objective is tried here. The entity's rounded-up health fills in when
            // it has no score.
            int health = health(scoreboard, healthObjective, name);
            if (health == -1) {
                health = (int) Math.ceil(p.func_110143_aJ());
            }
            // For example, colour 'c' without a visible prefix gives "§c§lR §c".
            if (ChatText.strip(prefix).trim().isEmpty() && color != 'f') {
                // A coloured row without a visible prefix gets a synthetic team prefix.
                prefix = "\u00a7" + color + "\u00a7l" + teamLetter(color) + " \u00a7" + color;
            }
            read.add(new LobbyPlayer(uuid, name, color, prefix, 0,
                    false, false, health));
        }
        NetHandlerPlayClient handler = mc.func_147114_u();
        if (handler != null) {
            for (NetworkPlayerInfo info : handler.func_175106_d()) {
                String n = info.func_178845_a().getName();
                if (n == null || !ChatText.isPlayerName(n)
                        || n.toLowerCase(Locale.ROOT).startsWith("zzhdr")) {
                    continue;
                }
                boolean you = n.equalsIgnoreCase(viewer);
                // The viewer always gets a spectator row, even when a body wearing the same name
                // already has one.
                if (!you && best.containsKey(n.toLowerCase(Locale.ROOT))) {
                    continue; // has a body: the body row already shows it
                }
                UUID id = info.func_178845_a().getId();
                if (id == null || NickDetector.isNpc(id)) {
                    continue;
                }
                // A uuid derived from the name, so it never equals a real account id.
                UUID rowId = UUID.nameUUIDFromBytes(("lookout-spectator:"
                        + n.toLowerCase(Locale.ROOT)).getBytes(
                                StandardCharsets.UTF_8));
                read.add(new LobbyPlayer(rowId, n, 'f', "\u00a77",
                        0, you, false, -1, true));
            }
        }
        return read;
    }

    /**
     * The first colour code in the entity's display name, skipping grey and white, or white
     * when there is none.
     */
    private static char colorOfDisplayName(EntityPlayer p) {
        String shown = p.func_145748_c_() == null ? "" : p.func_145748_c_().func_150254_d();
        // The loop stops one short of the end so that i + 1 stays in range. Grey '7' and dark grey
        // '8' are skipped, and 'f' is absent from the set.
        for (int i = 0; i + 1 < shown.length(); i++) {
            char c = Character.toLowerCase(shown.charAt(i + 1));
            if (shown.charAt(i) == '\u00a7'
                    && "0123456789abcde".indexOf(c) >= 0
                    && c != '7' && c != '8') {
                return c;
            }
        }
        return 'f';
    }

    /** Leather dye and chat colours, each with the team colour code it stands for. */
    private static final int[][] TEAM_RGB = {
        {0xb02e26, 'c'},  // red dye
        {0x3c44aa, '9'},  // blue dye
        {0x5e7c16, 'a'},  // green dye
        {0x80c71f, 'a'},  // lime dye
        {0xfed83d, 'e'},  // yellow dye
        {0x3ab3da, 'b'},  // light blue dye
        {0x169c9c, 'b'},  // cyan dye
        {0xf38baa, 'd'},  // pink dye
        {0xc74ebd, 'd'},  // magenta dye
        {0x9d9d97, '8'},  // light gray dye
        {0x474f52, '8'},  // gray dye
        {0xf9fffe, 'f'},  // white dye
        {0xf9801d, '6'},  // orange dye
        {0xff0000, 'c'},
        {0xff5555, 'c'},
        {0x0000ff, '9'},
        {0x5555ff, '9'},
        {0x00ff00, 'a'},
        {0x55ff55, 'a'},
        {0xffff00, 'e'},
        {0xffff55, 'e'},
        {0x00ffff, 'b'},
        {0x55ffff, 'b'},
        {0xff55ff, 'd'},
        {0xff69b4, 'd'},
        {0x555555, '8'},
        {0xaaaaaa, '8'},
        {0xffffff, 'f'},
    };

    /**
     * The team colour nearest to the first dyed leather armour piece within rgb distance 200,
     * or white.
     */
    private static char colorOfArmour(EntityPlayer p) {
        // The first dyed leather piece decides. Undyed leather and other armour are skipped. A
        // piece whose nearest colour is too far away lets the next slot try.
        for (int slot = 0; slot < 4; slot++) {
            ItemStack stack = p.func_82169_q(slot);
            if (stack == null || !(stack.func_77973_b() instanceof ItemArmor)) {
                continue;
            }
            ItemArmor armour = (ItemArmor) stack.func_77973_b();
            if (armour.func_82812_d() != ItemArmor.ArmorMaterial.LEATHER
                    || !armour.func_82816_b_(stack)) {
                continue;
            }
            int rgb = armour.func_82814_b(stack);
            int best = -1;
            long bestDist = Long.MAX_VALUE;
            for (int i = 0; i < TEAM_RGB.length; i++) {
                int t = TEAM_RGB[i][0];
                // Squared rgb distance. For example, 0xa02020 against red dye 0xb02e26 gives 16² +
                // 14² + 6² = 488, well inside 200² = 40000, so the result is 'c'.
                long dr = ((rgb >> 16) & 0xff) - ((t >> 16) & 0xff);
                long dg = ((rgb >> 8) & 0xff) - ((t >> 8) & 0xff);
                long db = (rgb & 0xff) - (t & 0xff);
                long d = dr * dr + dg * dg + db * db;
                // The comparison is strict, so on equal distance the earlier table entry wins.
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            if (best >= 0 && bestDist < 200L * 200L) {
                return (char) TEAM_RGB[best][1];
            }
        }
        return 'f';
    }

    /** The team letter for a colour code. */
    static char teamLetter(char color) {
        // Both greys map to 'S'. Any code not listed gives '?'.
        switch (color) {
            case 'a': return 'G';
            case 'c': return 'R';
            case 'e': return 'Y';
            case 'f': return 'W';
            case 'd': return 'P';
            case 'b': return 'A';
            case '9': return 'B';
            case '7': case '8': return 'S';
            default: return '?';
        }
    }

    /**
     * A team is worth 4, more than the other two checks together (2 + 1), so a body on a team
     * always beats one without. Among the rest, the second check outweighs the third.
     */
    private static int score(EntityPlayer p) {
        int s = 0;
        if (p.func_96124_cp() != null) {
            s += 4;
        }
        if (!p.field_70128_L && p.func_110143_aJ() > 0f) {
            s += 2;
        }
        if (!p.func_82150_aj()) {
            s++;
        }
        return s;
    }

    /** The stable placeholder uuid for a replay name that has not been resolved. */
    static UUID placeholder(String name) {
        // The name is lowercased before hashing, so any spelling of one name maps to the same
        // placeholder on every refresh.
        return UUID.nameUUIDFromBytes(("lookout-replay:"
                + name.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Lowercased names reported nicked in the replay, kept across refreshes. */
    private final Set<String> replayNicks = ConcurrentHashMap.newKeySet();

    /** The legacy below-name slot. */
    private static final int BELOW_NAME_SLOT = 2;

    /**
     * Records a replay nicked report.
     *
     * @param name the reported name.
     */
    void replayNick(String name) {
        replayNicks.add(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The nicked reading for one row. {@code null} outside a replay.
     *
     * @param p the row.
     * @return {@code true} when reported nicked, {@code false} when not, else {@code null}.
     */
    Boolean replayNicked(LobbyPlayer p) {
        if (!replay) {
            return null;
        }
        // The tri-state answer tells "no replay" (null) apart from "not reported" (false).
        return replayNicks.contains(p.name.toLowerCase(Locale.ROOT));
    }

    /**
     * A player entity's name in a replay: the first of profile name, entity name and display
     * name whose last word is a valid player name.
     */
    private static String replayName(EntityPlayer p) {
        // Only the last word is kept, so "[VIP] Name" yields "Name". The first candidate that
        // passes isPlayerName is used.
        String[] tries = { p.func_146103_bH() == null ? null : p.func_146103_bH().getName(),
                p.func_70005_c_(), p.func_145748_c_() == null ? null : p.func_145748_c_().func_150260_c() };
        for (String t : tries) {
            if (t != null) {
                String clean = ChatText.strip(t).trim();
                int space = clean.lastIndexOf(' ');
                if (space >= 0) {
                    clean = clean.substring(space + 1);
                }
                if (ChatText.isPlayerName(clean)) {
                    return clean;
                }
            }
        }
        return null;
    }

    /** The player entities in the world, for bug reports; non-v4 uuids are starred. @return the names. */
    String replayDebug() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) {
            return "-";
        }
        StringBuilder out = new StringBuilder();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            // Version 4 is the random uuid kind. Every other version gets a star.
            out.append(p.func_70005_c_()).append(p.func_110124_au().version() == 4 ? "" : "*");
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    /**
     * A team colour read from the registered team name rather than the prefix.
     *
     * @param teamName the registered team name.
     * @return its colour code, or {@code f}.
     */
    static char colorOfTeamName(String teamName) {
        String n = teamName == null ? "" : teamName.toUpperCase(Locale.ROOT);
        // The checks run in this order and the first match wins. For example, "BLUE_RED" gives
        // 'c'. WHITE returns the same as no match.
        if (n.contains("RED")) {
            return 'c';
        }
        if (n.contains("BLUE")) {
            return '9';
        }
        if (n.contains("GREEN")) {
            return 'a';
        }
        if (n.contains("YELLOW")) {
            return 'e';
        }
        if (n.contains("AQUA")) {
            return 'b';
        }
        if (n.contains("PINK")) {
            return 'd';
        }
        if (n.contains("GRAY") || n.contains("GREY")) {
            return '8';
        }
        if (n.contains("WHITE")) {
            return 'f';
        }
        return 'f';
    }

    /**
     * Marks every other row that shares the self row's team key as a mate.
     *
     * @param read the rows.
     * @return the rows with teammates marked.
     */
    static List<LobbyPlayer> withTeammates(List<LobbyPlayer> read) {
        String own = ownTeamKey(read);
        if (own == null) {
            return read;
        }
        List<LobbyPlayer> out = new ArrayList<>(read.size());
        for (LobbyPlayer p : read) {
            // The self row is never a mate, and rows without a team key never match.
            boolean mate = !p.self && own.equals(teamKey(p));
            out.add(mate ? new LobbyPlayer(p.uuid, p.name, p.teamColor, p.prefix, p.pingMs, false, true, p.health, p.spectator) : p);
        }
        return out;
    }

    /**
     * Whether the shown name holds §k-scrambled text and its legible rest no longer contains
     * the real name.
     *
     * @param shown the tab row's display name, formatting included.
     * @param name the account's real name.
     * @return whether the real name is hidden by the scramble.
     */
    static boolean scrambledName(String shown, String name) {
        if (shown == null || !shown.contains("\u00a7k")) {
            return false;
        }
        // The containment check is case-sensitive, so a legible name in other casing still counts
        // as hidden.
        return !ChatText.strip(withoutScrambled(shown)).contains(name);
    }

    /**
     * A string with the legible letters only: characters after §k, up to the next colour or
     * reset code, are dropped.
     *
     * @param s the formatted string.
     * @return the string without the obfuscated characters.
     */
    static String withoutScrambled(String s) {
        if (s == null || !s.contains("\u00a7k")) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        boolean skipping = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing § falls to the plain-character branch and is kept unless a scrambled
            // run is still open.
            if (c == '\u00a7' && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(i + 1));
                if (code == 'k') {
                    skipping = true;
                    // Skips the 'k' itself. Neither §k nor its code character is kept.
                    i++;
                    continue;
                }
                // Only colour and reset codes end a scrambled run. Format codes such as §l inside
                // it are dropped. For example, "§kab§lcd§ref" becomes "§ref".
                if ("0123456789abcdefr".indexOf(code) >= 0) {
                    skipping = false;
                }
                if (!skipping) {
                    b.append(c).append(s.charAt(i + 1));
                }
                i++;
            } else if (!skipping) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * A row's team key: its colour plus its team letter.
     *
     * @param p the row (non-null).
     * @return its team key, or {@code null} when the prefix is no team prefix.
     */
    static String teamKey(LobbyPlayer p) {
        if (p.prefix != null && RankOrder.isTeamPrefix(p.prefix)) {
            // The key is the colour followed by the letter, for example "cR" for a red R team.
            return "" + p.teamColor + letterOf(p.prefix, p.teamColor);
        }
        return null;
    }

    /**
     * The self row's team key.
     *
     * @param read the lobby's rows.
     * @return the self's team key, or {@code null}.
     */
    private static String ownTeamKey(List<LobbyPlayer> read) {
        for (LobbyPlayer p : read) {
            if (p.self) {
                return teamKey(p);
            }
        }
        return null;
    }

    /**
     * Marks party members as mates, unless they are on another team than the self row.
     *
     * @param read the rows.
     * @param party the party tracker.
     * @return the rows with party membership.
     */
    static List<LobbyPlayer> withParty(List<LobbyPlayer> read, PartyTracker party) {
        // An empty party returns the list unchanged without looking up the team key.
        if (party.members().isEmpty()) {
            return read;
        }
        String own = ownTeamKey(read);
        List<LobbyPlayer> out = new ArrayList<>(read.size());
        for (LobbyPlayer p : read) {
            String theirs = teamKey(p);
            // A row with no team key on either side is not treated as another team, so party
            // members still count as mates.
            boolean otherTeam = own != null && theirs != null && !own.equals(theirs);
            // Rows already marked by withTeammates are left as they are.
            boolean mate = !p.self && !p.partyMember && !otherTeam && party.contains(p.name);
            out.add(mate ? new LobbyPlayer(p.uuid, p.name, p.teamColor, p.prefix, p.pingMs, false, true, p.health, p.spectator) : p);
        }
        return out;
    }

    /** The objective's score for a name, or -1 when there is none. */
    private static int health(Scoreboard scoreboard, ScoreObjective objective, String name) {
        if (objective == null) {
            return -1;
        }
        Score score = scoreboard.func_96510_d(name).get(objective);
        return score == null ? -1 : score.func_96652_c();
    }

    /**
     * The read health, remembered per name; when nothing was read, the last remembered value,
     * else full health.
     */
    private int steadyHealth(String key, int read) {
        long t = System.currentTimeMillis();
        // -1 is the "nothing read" sentinel. Every other value, including 0, is stored and
        // returned.
        if (read != -1) {
            lastHealth.put(key, new long[] { read, t });
            return read;
        }
        long[] had = lastHealth.get(key);
        // For example, a row read at 14 and then unread keeps showing 14. A row never read shows
        // 20.
        return had != null ? (int) had[0] : FULL_HEALTH;
    }

    private final Map<String, long[]> lastHealth = new HashMap<>();

    /** Health assumed for a row never read. */
    private static final int FULL_HEALTH = 20;

    /**
     * A row's health: the list objective, then a below-name objective whose title shows a
     * heart, then the live entity (health plus absorption) while alive; -1 when none answers.
     */
    private static int health(Minecraft mc, Scoreboard scoreboard, ScoreObjective list,
            ScoreObjective below, String name) {
        int h = health(scoreboard, list, name);
        if (h != -1) {
            return h;
        }
        // The below-name objective is used only when its stripped title contains U+2764. Other
        // below-name objectives are ignored.
        if (below != null && below.func_96678_d() != null
                && ChatText.strip(
                        below.func_96678_d()).contains("\u2764")) {
            h = health(scoreboard, below, name);
            if (h != -1) {
                return h;
            }
        }
        EntityPlayer e = mc.field_71441_e == null ? null : mc.field_71441_e.func_72924_a(name);
        // Dead or zero-health entities give -1, which steadyHealth turns into the last remembered
        // value.
        if (e != null && !e.field_70128_L && e.func_110143_aJ() > 0f) {
            // For example, 7.5 health plus 4.0 absorption gives 12.
            return (int) Math.ceil(e.func_110143_aJ() + e.func_110139_bj());
        }
        return -1;
    }

    /** The prefix's team letter, or the letter for the colour when the prefix has none. */
    private static char letterOf(String prefix, char color) {
        char letter = RankOrder.teamLetter(prefix);
        // '\0' from RankOrder means the prefix carries no letter.
        return letter != '\0' ? letter : teamLetter(color);
    }

    /** The last colour code of a team prefix, or white for any other prefix. */
    static char teamColor(String prefix) {
        if (!RankOrder.isTeamPrefix(prefix)) {
            return 'f';
        }
        char color = 'f';
        // the last colour code in the prefix wins
        for (int i = prefix.length() - 2; i >= 0; i--) {
            // Only lowercase codes match here, unlike whiteNoPrefix, so an uppercase colour code
            // leaves the colour white.
            if (prefix.charAt(i) == '§' && "0123456789abcdef".indexOf(prefix.charAt(i + 1)) >= 0) {
                color = prefix.charAt(i + 1);
                break;
            }
        }
        return color;
    }

    /** @return the current lobby, read-only. */
    List<LobbyPlayer> players() {
        return players;
    }

    /** @return the tab-list entry for a uuid, or null when gone. */
    NetworkPlayerInfo info(UUID uuid) {
        return infos.get(uuid);
    }

    /** @return true when per-player bedwars stats apply. */
    boolean inBedwars() {
        return mode != null && mode.bedwarsStats();
    }

    /** @return the duel kind, or null outside duels. */
    String duelKind() {
        return duelKind;
    }

    /** @return the current mode. */
    GameMode mode() {
        return mode;
    }

    /**
     * The live sidebar: the rows as plain lines, then the title as the scoreboard holds it.
     *
     * @return the sidebar lines, empty off-server.
     */
    static List<String> sidebarNow() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) {
            return Collections.emptyList();
        }
        Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        ScoreObjective sidebar = scoreboard.func_96539_a(SIDEBAR_SLOT);
        if (sidebar == null) {
            return Collections.emptyList();
        }
        // The title is appended last and keeps its formatting, unlike the rows.
        List<String> out = new ArrayList<>(sidebarLines(scoreboard, sidebar));
        out.add(sidebar.func_96678_d());
        return out;
    }

    /**
     * The scoreboard's sidebar rows, formatting-stripped.
     *
     * @param scoreboard the world scoreboard.
     * @param sidebar the sidebar objective.
     * @return the plain lines.
     */
    private static List<String> sidebarLines(Scoreboard scoreboard, ScoreObjective sidebar) {
        List<String> lines = new ArrayList<>();
        for (Score score : scoreboard.func_96534_i(sidebar)) {
            String name = score.func_96653_e();
            if (name == null) {
                continue;
            }
            ScorePlayerTeam t = scoreboard.func_96509_i(name);
            // The line text is the team prefix, the entry name and the suffix, with formatting
            // stripped.
            lines.add(ChatText.strip(
                    ScorePlayerTeam.func_96667_a(t, name)));
        }
        return lines;
    }

    /**
     * Every tab entry with its class, formatted text and team prefix and suffix, for bug
     * reports. Characters outside printable ASCII are spelled out.
     *
     * @return one diagnostic line per entry, at most 60.
     */
    List<String> rawTabDump() {
        List<String> out = new ArrayList<>();
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.func_147114_u() == null || mc.field_71441_e == null) {
            return out;
        }
        Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            String name = info.func_178845_a().getName();
            ScorePlayerTeam team = name == null ? null : scoreboard.func_96509_i(name);
            String shown = info.func_178854_k() == null ? "-"
                    : info.func_178854_k().func_150254_d();
            out.add(name + " | class " + info.getClass().getName()
                            + " | shown " + spell(shown)
                            + " | prefix " + spell(team == null ? "" : team.func_96668_e())
                            + " | suffix " + spell(team == null ? "" : team.func_96663_f())
                            + " | skin props " + info.func_178845_a().getProperties().size());
            // The check runs after adding, so the list never holds more than 60 lines.
            if (out.size() >= 60) {
                break;
            }
        }
        return out;
    }

    /**
     * Spells out every character outside printable ASCII as its code point, keeping §.
     *
     * @param text the raw string.
     * @return the ASCII-only rendering.
     */
    private static String spell(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // § is kept so formatting codes stay readable. For example, U+2764 becomes "[U+2764]",
            // and control characters are spelled out as well.
            if ((c < 0x20 || c >= 0x7f) && c != '\u00a7') {
                b.append(String.format("[U+%04X]", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** @return the own player's name, empty when there is none. */
    String selfName() {
        Minecraft mc = Minecraft.func_71410_x();
        return mc.field_71439_g == null ? "" : mc.field_71439_g.func_70005_c_();
    }
}
