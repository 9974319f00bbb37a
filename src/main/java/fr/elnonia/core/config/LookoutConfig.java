package fr.elnonia.core.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.threat.ThreatPreset;
import fr.elnonia.core.threat.ThreatScorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every setting of the mod, stored as {@code lookout.json} (Gson). A fresh config holds the
 * defaults, which are the CLASSIC overlay and the CLEAN theme.
 *
 * <p>Every public int field named *X, *Y or *Scale (but {@code menuScale}) is a panel placement
 * that {@link Layout} carries by reflection: a negative X or Y means the panel's automatic spot,
 * except for {@code hudX}, {@code hudY} and {@code tabY}. Other int fields must not end that way.
 */
public final class LookoutConfig {

    /** An inclusive range a setting is held to. */
    public static final class Range {
        public final int min;
        public final int max;

        Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int clamp(int value) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /** Tab width in percent. */
    public static final Range TAB_SCALE = new Range(50, 200);
    /** The tab's distance from the top of the screen in px; it has no automatic spot. */
    public static final Range TAB_Y = new Range(0, 10000);
    /** Panel scale in percent. */
    public static final Range HUD_SCALE = new Range(50, 300);
    /** Background opacity in percent. */
    public static final Range OPACITY = new Range(0, 100);
    /** Corner rounding in px. */
    public static final Range CORNER_RADIUS = new Range(0, 12);

    /**
     * The ready-made panel arrangements for {@link #applyPanelPreset}: every panel on its
     * automatic spot, the same with the left and right sides swapped, and the default spots at
     * three quarters of the size. Each has a lang key {@code panels.preset.<id>}.
     */
    public static final String[] PANEL_PRESETS = {"default", "mirrored", "compact"};

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ---- Tab design (what CustomPreset captures) ----
    public List<Column> columns = new ArrayList<Column>(Column.BEDWARS_DEFAULT);
    public List<Column> skywarsColumns = new ArrayList<Column>(Column.SKYWARS_DEFAULT);
    public List<Column> duelsColumns = new ArrayList<Column>(Column.DUELS_DEFAULT);
    public List<Column> bridgeColumns = new ArrayList<Column>(Column.BRIDGE_DEFAULT);
    public TabModel.Sort sort = TabModel.Sort.TEAM;
    /** "TABLE" or "CARDS". */
    public String tabLayout = "TABLE";
    public boolean showThreat = true;
    public boolean showHeads = true;
    public boolean rowStripes = false;
    /** "HIDE", "HIGHLIGHT", or anything else to show party rows like the others. */
    public String partyRows = "HIGHLIGHT";
    public int tabOpacity = 55;
    public int cornerRadius = 4;
    public boolean highlightSelf = false;
    public boolean highlightTeam = false;
    public boolean highlightParty = false;
    public boolean sessionHud = true;
    public boolean chatAlerts = true;
    public boolean chatThreats = true;
    public boolean chatNicks = true;
    public boolean chatRepeats = true;
    public boolean chatFlags = true;

    // ---- Theme chrome ----
    /** A {@link Theme} name. */
    public String theme = Theme.CLEAN.name();
    public int hudOpacity = 45;
    public int hudCornerRadius = 4;
    public boolean textShadow = true;
    /** Per-panel background opacity, else {@link #hudOpacity}; see {@link #bg}. */
    public Map<String, Integer> panelBg = new LinkedHashMap<String, Integer>();
    /** Per-panel choice of the Inter font, else {@link #cleanFont}; see {@link #inter}. */
    public Map<String, Boolean> panelInter = new LinkedHashMap<String, Boolean>();
    public boolean cleanFont = true;
    /** {@link Highlight} names of the row bands. */
    public String highlightSelfColor = Highlight.YELLOW.name();
    public String highlightTeamColor = Highlight.GREEN.name();
    public String highlightPartyColor = Highlight.AQUA.name();

    // ---- Tab behaviour ----
    public boolean tabEnabled = true;
    public int tabScale = 100;
    public int tabY = 10;
    /** "HOLD" or "TOGGLE". */
    public String tabKeyMode = "HOLD";
    public boolean tabRanks = true;
    public boolean tabNewStars = true;
    public boolean tabBeds = true;
    /** "BEFORE" the name, or anything else for after it. */
    public String tabBedsPos = "AFTER";
    public boolean tabHeader = true;
    public boolean tabFooter = true;
    /** Null follows the platform's default. */
    public Boolean tabAnimation;
    public boolean userMarks = true;
    public boolean partyStats = true;
    public boolean streamerMode = false;
    public boolean urchinEnabled = true;
    public boolean sniperHints = true;
    /** A {@link ThreatPreset} name. */
    public String threatPreset = ThreatPreset.CASUAL.name;
    /** The {@link ThreatLevel} a nicked player is raised to at least. */
    public String nickLevel = ThreatLevel.HIGH.name();

    // ---- General ----
    /** An {@link Accent} name. */
    public String accent = Accent.AQUA.name();
    /** A language code, or "auto". */
    public String language = "auto";
    public boolean wizardDone = false;
    public boolean linkStepSeen = false;
    /** The size of the mod's menus in percent; not a panel placement. */
    public int menuScale = 100;
    /** /lookout sc opens the profile card rather than printing a chat line. */
    public boolean profileCard = true;
    public boolean updateNotice = true;
    /** The player's saved designs, at most {@link CustomPreset#MAX_PRESETS}. */
    public List<CustomPreset> presets = new ArrayList<CustomPreset>();
    /** Names pinned on screen. */
    public List<String> pinned = new ArrayList<String>();

    // ---- Alerts ----
    public boolean alertTeammates = false;
    public boolean alertSummary = false;
    /** Seconds the alert waits, 0 to 10. */
    public int alertDelay = 0;
    public boolean partyAlert = false;
    public boolean partyJoinAlert = true;
    public boolean inviteAlert = true;
    public boolean mentionAlert = true;
    /** "THREAT", "TEAM" or "WHITE". */
    public String alertNameColor = "THREAT";
    public boolean alertRank = false;
    public boolean alertStar = true;
    public boolean alertFkdr = true;
    public boolean alertWlr = false;
    public boolean alertWs = false;
    /** Comma list of alert part names; empty for the default order. */
    public String alertOrder = "";
    public boolean alertStacked = false;

    // ---- Chat ----
    public boolean cleanLobbyJoins = false;
    public boolean cleanRewards = false;
    public boolean cleanPurchases = false;
    public boolean cleanAnnouncements = false;
    public boolean cleanQuests = false;
    public boolean chatElo = true;
    /** Sent when the game is about to start; empty sends nothing. */
    public String autoMessage = "";
    public boolean keyMoments = true;

    // ---- Notifications ----
    public int toastX = -1;
    public int toastY = -1;
    public int toastScale = 100;
    public int toastOpacity = 85;
    public int toastSeconds = 5;
    /** "NORMAL", "COMPACT" or "MINIMAL". */
    public String notifyStyle = "NORMAL";
    /** Where each kind goes: "CHAT", "TOAST" or "BOTH". */
    public String notifyFlags = "CHAT";
    public String notifyAlerts = "CHAT";
    public String notifyReports = "CHAT";
    public String notifyInfo = "CHAT";

    // ---- Session and ping ----
    public int hudX = 4;
    public int hudY = 4;
    public int hudScale = 100;
    public boolean sessionStars = true;
    public boolean monthlyStats = true;
    public boolean showPing = true;
    /** Ping in its own panel rather than a line of the session panel. */
    public boolean pingPanel = false;
    public int pingX = -1;
    public int pingY = -1;
    public int pingScale = 100;

    // ---- Timers ----
    public boolean timers = true;
    /** "HUD", "HEADER" or "FOOTER". */
    public String timersPlace = "HUD";
    public int timersX = -1;
    public int timersY = -1;
    public int timersScale = 100;
    public int timersOpacity = 40;
    public boolean timerDiamond = true;
    public boolean timerEmerald = true;
    public boolean timerCount = true;
    public boolean timerNames = true;
    public boolean timerDiamondUp = true;
    public boolean timerEmeraldUp = true;
    public boolean timerBedGone = true;
    public boolean timerSudden = true;
    public boolean timerBorder = true;

    // ---- Party panel ----
    public boolean partyPanel = true;
    public int partyX = -1;
    public int partyY = -1;
    public int partyScale = 100;

    // ---- Team panel ----
    public boolean teamPanel = true;
    public int teamX = -1;
    public int teamY = -1;
    public int teamScale = 100;
    public boolean teamHeads = true;
    public boolean teamSelf = false;
    public boolean teamHeld = true;
    public boolean teamDistance = true;
    public boolean teamIronAlert = true;
    /** "HEARTS", "NUMBER", or anything else for none. */
    public String teamHealth = "HEARTS";
    /** "ALL", "RANKED" or "OFF". */
    public String teamArmorCheck = "RANKED";
    /** Null reads as off. */
    public Boolean teamShowHelmet;
    public Boolean teamShowChest;
    public Boolean teamShowLegs;
    public Boolean teamShowBoots;

    // ---- Upgrades panel ----
    public boolean upgradesPanel = true;
    public int upgradesX = -1;
    public int upgradesY = -1;
    public int upgradesScale = 100;

    // ---- Height panel ----
    public boolean heightPanel = true;
    public int heightX = -1;
    public int heightY = -1;
    public int heightScale = 100;
    /** Empty for the translated default label. */
    public String heightLabel = "";
    /** "TWO_LINES", or anything else for one line. */
    public String heightStyle = "ONE_LINE";
    public boolean heightIcon = true;
    public boolean heightOverlay = true;
    /** Index into the overlay colours, 0 to 7. */
    public int heightOverlayColor = 0;
    public int heightOverlayOpacity = 30;
    /** The learned limits, {@code key=y;key=y}; null before the first save. */
    public String heightLimits;

    // ---- Base panel ----
    public boolean basePanel = true;
    public int baseX = -1;
    public int baseY = -1;
    public int baseScale = 100;
    /** "ACCENT", "0" to "7", or anything else for the own team's colour. */
    public String baseColor = "TEAM";

    // ---- Chests ----
    public boolean enderShown = true;
    public int enderX = -1;
    public int enderY = -1;
    public int enderScale = 100;
    /** "LIST", or anything else for a grid. */
    public String enderStyle = "GRID";
    public boolean enderTitle = true;
    public boolean enderHideEmpty = false;
    public int enderColumns = 9;
    public boolean teamChestShown = true;
    public int teamChestX = -1;
    public int teamChestY = -1;
    public int teamChestScale = 100;
    public String teamChestStyle = "GRID";
    public boolean teamChestTitle = true;
    public boolean teamChestHideEmpty = false;
    public int teamChestColumns = 9;

    // ---- Pinned card ----
    public int pinX = -1;
    public int pinY = -1;
    public int pinScale = 100;

    // ---- Name tags ----
    /** OFF, RANK_ELO, BR_RANK, RANK, BR_ELO, ELO, DOT or BR_RANK_ELO. */
    public String levelheadFormat = "BR_RANK_ELO";
    /** "ABOVE", or anything else for beside the name. */
    public String levelheadPos = "ABOVE";
    public int levelheadScale = 100;
    /** Background box opacity in percent, 0 for none. */
    public int levelheadBg = 25;
    public boolean teamArrow = true;
    public boolean teamArrowOutline = true;
    /** "TEAM" or a {@link Highlight} name. */
    public String teamArrowColor = "TEAM";
    public int teamArrowSize = 100;
    public int teamArrowThickness = 1;

    // ---- Other features ----
    public boolean flagger = true;
    public boolean flaggerChat = true;
    public boolean flaggerTest = false;
    public boolean healthDiff = true;
    public boolean noShopDelay = false;

    // ---- Sounds ----
    public boolean sounds = true;
    /** Percent; 0 or less is silent. */
    public int soundVolume = 100;
    public boolean soundThreat = true;
    public boolean soundNick = true;
    public boolean soundParty = true;
    public boolean soundRepeat = true;
    /** Sound choice names; null uses each event's default sound. */
    public String soundThreatId;
    public String soundNickId;
    public String soundPartyId;
    public String soundRepeatId;

    public LookoutConfig() {}

    /** The columns shown for a mode. Ranked has no list of its own and uses the ranked default. */
    public List<Column> columnsFor(GameMode mode) {
        if (mode == null) {
            return columns;
        }
        switch (mode) {
            case SKYWARS: return skywarsColumns;
            case DUELS: return duelsColumns;
            case BRIDGE: return bridgeColumns;
            case RANKED: return Column.RANKED_DEFAULT;
            default: return columns;
        }
    }

    /**
     * Puts the tab's shape back to the defaults: Bed Wars columns, sort, layout, threat line,
     * heads and party rows. Row stripes go back to the theme's choice, so a theme survives it.
     */
    public void resetTab() {
        LookoutConfig d = new LookoutConfig();
        columns = d.columns;
        sort = d.sort;
        tabLayout = d.tabLayout;
        showThreat = d.showThreat;
        showHeads = d.showHeads;
        rowStripes = theme().rowStripes;
        partyRows = d.partyRows;
    }

    /**
     * Repairs what a hand edit, an older file or a stored preset may have left: missing values
     * take the default and numbers are clamped to their range. Valid values are kept as they are.
     */
    public LookoutConfig sanitized() {
        LookoutConfig d = new LookoutConfig();
        columns = columns(columns, d.columns);
        skywarsColumns = columns(skywarsColumns, d.skywarsColumns);
        duelsColumns = columns(duelsColumns, d.duelsColumns);
        bridgeColumns = columns(bridgeColumns, d.bridgeColumns);
        if (sort == null) sort = d.sort;
        if (tabLayout == null) tabLayout = d.tabLayout;
        if (partyRows == null) partyRows = d.partyRows;
        if (heightLabel == null) heightLabel = d.heightLabel;
        if (levelheadFormat == null) levelheadFormat = d.levelheadFormat;
        if (language == null) language = d.language;
        if (alertOrder == null) alertOrder = d.alertOrder;
        if (autoMessage == null) autoMessage = d.autoMessage;
        accent = Accent.named(accent).name();
        if (panelBg == null) panelBg = new LinkedHashMap<String, Integer>();
        if (panelInter == null) panelInter = new LinkedHashMap<String, Boolean>();
        if (pinned == null) pinned = new ArrayList<String>();
        pinned.removeAll(Collections.singleton(null));
        if (presets == null) presets = new ArrayList<CustomPreset>();
        presets.removeAll(Collections.singleton(null));
        while (presets.size() > CustomPreset.MAX_PRESETS) {
            presets.remove(presets.size() - 1);
        }

        tabScale = TAB_SCALE.clamp(tabScale);
        tabY = TAB_Y.clamp(tabY);
        // The session panel has no automatic spot.
        hudX = Math.max(0, hudX);
        hudY = Math.max(0, hudY);
        hudScale = HUD_SCALE.clamp(hudScale);
        toastScale = HUD_SCALE.clamp(toastScale);
        timersScale = HUD_SCALE.clamp(timersScale);
        pingScale = HUD_SCALE.clamp(pingScale);
        partyScale = HUD_SCALE.clamp(partyScale);
        teamScale = HUD_SCALE.clamp(teamScale);
        upgradesScale = HUD_SCALE.clamp(upgradesScale);
        heightScale = HUD_SCALE.clamp(heightScale);
        baseScale = HUD_SCALE.clamp(baseScale);
        enderScale = HUD_SCALE.clamp(enderScale);
        teamChestScale = HUD_SCALE.clamp(teamChestScale);
        pinScale = HUD_SCALE.clamp(pinScale);
        levelheadScale = HUD_SCALE.clamp(levelheadScale);

        tabOpacity = OPACITY.clamp(tabOpacity);
        hudOpacity = OPACITY.clamp(hudOpacity);
        toastOpacity = OPACITY.clamp(toastOpacity);
        timersOpacity = OPACITY.clamp(timersOpacity);
        heightOverlayOpacity = OPACITY.clamp(heightOverlayOpacity);
        levelheadBg = OPACITY.clamp(levelheadBg);
        soundVolume = Math.max(0, Math.min(100, soundVolume));
        cornerRadius = CORNER_RADIUS.clamp(cornerRadius);
        hudCornerRadius = CORNER_RADIUS.clamp(hudCornerRadius);
        toastSeconds = Math.max(1, Math.min(60, toastSeconds));
        alertDelay = Math.max(0, Math.min(10, alertDelay));
        // Chest cells are laid out with i % columns.
        enderColumns = Math.max(1, Math.min(27, enderColumns));
        teamChestColumns = Math.max(1, Math.min(27, teamChestColumns));
        return this;
    }

    /** A usable column list: a copy without unknown entries, or the default when absent. */
    private static List<Column> columns(List<Column> list, List<Column> fallback) {
        if (list == null) {
            return fallback;
        }
        // Gson reads a column name it does not know as null.
        List<Column> out = new ArrayList<Column>(list);
        out.removeAll(Collections.singleton(null));
        return out;
    }

    /** The theme in use, never null. */
    public Theme theme() {
        return Theme.named(theme);
    }

    /** Makes {@code t} the theme and copies its chrome, so {@code t.matches(this)}. */
    public void applyTheme(Theme t) {
        theme = t.name();
        tabOpacity = t.tabOpacity;
        hudOpacity = t.hudOpacity;
        cornerRadius = t.cornerRadius;
        hudCornerRadius = t.cornerRadius;
        textShadow = t.textShadow;
        rowStripes = t.rowStripes;
    }

    /**
     * Moves every panel to one of the {@link #PANEL_PRESETS} arrangements. Panels clamp a set
     * spot to the screen, so a very large X puts a panel against the right edge whatever the
     * screen's size. An unknown id changes nothing.
     */
    public void applyPanelPreset(String id) {
        if (!Arrays.asList(PANEL_PRESETS).contains(id)) {
            return;
        }
        Map<String, Integer> layout = Layout.capture(new LookoutConfig());
        if ("mirrored".equals(id)) {
            // Panels found on the left by default go to the right edge and the other way round;
            // their height stays automatic. The session panel and the toasts keep their corners.
            for (String left : new String[] {"pingX", "timersX", "teamX", "upgradesX"}) {
                layout.put(left, 10000);
            }
            for (String right : new String[] {"heightX", "partyX", "enderX", "teamChestX"}) {
                layout.put(right, 0);
            }
        } else if ("compact".equals(id)) {
            for (Map.Entry<String, Integer> e : layout.entrySet()) {
                if (e.getKey().endsWith("Scale") && !e.getKey().equals("tabScale")) {
                    e.setValue(75);
                }
            }
        }
        Layout.apply(layout, this);
    }

    /** The background opacity of a HUD panel, in percent. */
    public int bg(String panel) {
        Integer own = panelBg == null ? null : panelBg.get(panel);
        return own != null ? OPACITY.clamp(own) : hudOpacity;
    }

    /** Whether a panel draws with the Inter font. */
    public boolean inter(String panel) {
        Boolean own = panelInter == null ? null : panelInter.get(panel);
        return own != null ? own : cleanFont;
    }

    /**
     * The translucent ARGB band behind a tab row, 0 for none: one's own row first, then
     * teammates and friends, then party members.
     */
    public int highlightFor(boolean self, boolean partyMember, boolean inParty) {
        String colour = self && highlightSelf ? highlightSelfColor
                : partyMember && highlightTeam ? highlightTeamColor
                : inParty && highlightParty ? highlightPartyColor
                : null;
        if (colour == null) {
            return 0;
        }
        Highlight fallback = self ? Highlight.YELLOW : partyMember ? Highlight.GREEN : Highlight.AQUA;
        return 0x50000000 | Highlight.named(colour, fallback).rgb;
    }

    /** The threat scorer for the chosen preset and nick level. */
    public ThreatScorer scorer() {
        ThreatLevel nick;
        try {
            nick = ThreatLevel.valueOf(nickLevel == null ? "" : nickLevel.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            nick = ThreatLevel.HIGH;
        }
        return new ThreatScorer(ThreatPreset.named(threatPreset), nick);
    }

    /**
     * The saved settings, sanitized. A missing, unreadable or oversized file gives the defaults.
     */
    public static LookoutConfig load(File file) {
        // Anything over 1 MiB is treated as a first run rather than read.
        if (!file.isFile() || file.length() > 1024L * 1024L) {
            return new LookoutConfig();
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Gson starts from the no-argument constructor, so fields absent from the file keep
            // their defaults.
            LookoutConfig c = GSON.fromJson(reader, LookoutConfig.class);
            return (c == null ? new LookoutConfig() : c).sanitized();
        } catch (IOException | JsonParseException e) {
            return new LookoutConfig();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes the file atomically (temp + rename). */
    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            GSON.toJson(this, writer);
        } finally {
            writer.close();
        }
        // renameTo may not overwrite an existing file, so the old one goes first.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
