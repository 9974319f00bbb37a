/*
 * Builds every setting as an Entry row tagged with its page, each reading and writing the shared
 * config through a lambda or, for most rows, a public config field found by reflection. Each frame
 * draws the sidebar and the rows of the chosen page (or of the search results) at a scale k, and
 * records a hit area with an action for everything clickable. A click is mapped back through those
 * areas. A row's action changes the value, then changed saves the config, tells the tab, runs the
 * row's after hook and rebuilds the whole table. Typing filters labels across all pages, and the
 * tour moves between pages step by step.
 */
package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.chat.AutoGg;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.CustomPreset;
import fr.elnonia.core.config.Highlight;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.OverlayPreset;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.update.WhatsNew;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The settings screen: the pages on the left, the settings of the chosen page on the right.
 * Every setting is one row of a single table, and a change is saved and applied at once.
 * Typing searches the labels of every page; the guided tour walks through the pages.
 */
final class SettingsScreen extends GuiScreen {

    /** The pages in sidebar order; each is titled by the key settings.page.&lt;ID&gt;. */
    private static final String[] PAGES = {"GENERAL", "LOOK", "LAYOUT", "PRESETS", "TAB", "COLUMNS",
            "HIGHLIGHT", "THREAT", "TAGS", "SESSION", "TIMERS", "ALERTS", "CHAT_ALERT", "PARTY_ALERT",
            "ALERT_STYLE", "SOUNDS", "NOTIFY", "CHAT", "PINNED", "WHATS_NEW"};
    /** The page of each tour step; the step's text is settings.tour.&lt;step&gt;. */
    private static final String[] TOUR = {"GENERAL", "GENERAL", "LOOK", "LAYOUT", "PRESETS", "TAB",
            "COLUMNS", "THREAT", "TAGS", "ALERTS", "SOUNDS", "WHATS_NEW"};
    /**
     * The language cycle gets the prefix "lang.", so each code is named by its lang.<code> text,
     * or by choice.<code>, or shown as the bare code.
     */
    private static final String[] LANGUAGES = {"auto", "en", "fr", "es", "de", "pt", "ko", "ja", "zh"};
    /** The modes with a column list of their own; Ranked always uses its default. */
    private static final String[] COLUMN_MODES = {"BEDWARS", "SKYWARS", "DUELS", "BRIDGE"};
    /** The labels the release marks NEW. */
    private static final Set<String> NEW = new HashSet<>(WhatsNew.newLabels(LookoutGame.VERSION));
    /** Panel size in unscaled units; the sidebar width, a row's and a page tab's height. */
    private static final int W = 440, H = 310, SIDE = 118, ROW = 16, TAB_ROW = 12;

    /**
     * How use treats a click: TOGGLE flips, CYCLE steps through choices, NUMBER steps within min
     * and max, TEXT starts typing, and BUTTON calls set with null.
     */
    private enum Kind { TOGGLE, CYCLE, NUMBER, TEXT, BUTTON }

    /**
     * One setting. get and set work on Boolean, String or Integer values, by kind; a button's get
     * gives the text at its right end, and a button without set does nothing.
     */
    private static final class Entry {
        /**
         * page is the value of the builder's current page when the entry was added; key is both
         * the text key and the identity used for NEW marks, jumps and the flash.
         */
        final String page, key;
        final Kind kind;
        /**
         * Read on every draw of the row and again on each click, so it must stay cheap and reflect
         * the config as it is now.
         */
        final Supplier<Object> get;
        /**
         * A null set makes the row inert: use returns at once and the row gets no hover highlight.
         */
        final Consumer<Object> set;
        /**
         * Formatted into the key's text, as with the piece name that tells the layout.panel_bg
         * rows apart.
         */
        Object[] args = {};
        /** Shown as is instead of the key's text (names the user typed). */
        String raw;
        /** Cycle: the choices, the key prefix of their names, and a colour square for a choice or null. */
        String[] choices;
        /**
         * choiceName tries prefix + choice first and choice. + choice second, so a cycle without
         * its own prefix uses the plain names.
         */
        String prefix = "choice.";
        /**
         * Gives the ARGB of the square drawn left of a cycle's value; a null result draws no
         * square.
         */
        Function<String, Integer> swatch;
        /**
         * A NUMBER entry's bounds and step; use clamps into [min, max], so at 150 with max 150 and
         * step 10 a forward click stays at 150.
         */
        int min, max, step;
        /**
         * Appended directly after the number, as in "80%".
         */
        String unit = "";
        /** Text: the longest input, and whether editing starts empty rather than from the value. */
        int maxLength;
        /**
         * blank suits fields whose shown value is not what the user should edit, such as a count
         * or a masked key.
         */
        boolean blank;
        /** Button: the ✕ at the row's end; and what runs after the change has been saved. */
        Runnable alt, after;

        /**
         * The page is passed in here rather than taken from at, so add is the only place that must
         * read at.
         */
        Entry(String page, String key, Kind kind, Supplier<Object> get, Consumer<Object> set) {
            this.page = page;
            this.key = key;
            this.kind = kind;
            this.get = get;
            this.set = set;
        }

        /**
         * raw wins over the key's text; the same label is used for drawing, wrapping and search
         * matching.
         */
        String label() {
            return raw != null ? raw : I18n.t(key, args);
        }
    }

    private final LookoutGame game;
    private final LookoutConfig config;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Handed to close, which shows it; it stays null unless backTo sets it.
     */
    private GuiScreen parent;
    /** The page entries are being added to while the table is built. */
    private String at;
    /**
     * mode is the column mode shown on the COLUMNS page and lives only here, not in the config; a
     * non-empty query switches the content to search results; typed is the text of the field being
     * edited.
     */
    private String page = "GENERAL", mode = "BEDWARS", query = "", typed = "";
    /**
     * searching means the search box has keyboard focus; peek hides the menu and shows only the
     * preview.
     */
    private boolean searching, peek;
    /**
     * tour is -1 when no tour runs, else the index into TOUR; scroll is in unscaled units and is
     * clamped on each draw.
     */
    private int tour = -1, scroll;
    /**
     * The TEXT entry being typed into, or null; compared by identity, so a rebuild makes any
     * earlier Entry stale.
     */
    private Entry editing;
    /** An entry to scroll to once the page is drawn, and the entry lit after a jump. */
    private String pendingEntry, flashKey;
    /**
     * A System.currentTimeMillis timestamp; the flash shows while the clock is below it.
     */
    private long flashUntil;

    /** Scale and panel origin of the last frame, in scaled units; clicks use the same. */
    private float k = 1f;
    /**
     * px and py are in scaled units, the same units as the mouse after division by k.
     */
    private int px, py;
    /** Hit areas of the last frame and their actions, which take the mouse button. */
    private final List<int[]> areas = new ArrayList<>();
    /**
     * Parallel to areas: the action at index i belongs to the rectangle at index i. Both are
     * cleared at the start of each draw.
     */
    private final List<IntConsumer> actions = new ArrayList<>();

    SettingsScreen(LookoutGame game) {
        this.game = game;
        this.config = game.config();
        // The column mode follows the game being played when that mode has its own column list;
        // otherwise it stays BEDWARS.
        GameMode playing = game.playingMode();
        if (playing != null && Arrays.asList(COLUMN_MODES).contains(playing.name())) mode = playing.name();
        // The tab preview is switched to the chosen mode before the first frame, so it matches the
        // COLUMNS page.
        game.previewMode(GameMode.valueOf(mode));
        // build needs game and config set, as its lambdas read them.
        build();
    }

    /** Where Esc and Done go; null closes. */
    SettingsScreen backTo(GuiScreen parent) {
        this.parent = parent;
        return this;
    }

    /** Opens on a page and, when the key is not null, scrolls to that entry and lights it. */
    SettingsScreen jumpLater(String page, String entryKey) {
        // showPage clears the query and scroll; the entry key is only resolved at the next draw,
        // when the rows and their heights are known.
        showPage(page);
        pendingEntry = entryKey;
        return this;
    }

    void showPage(String p) {
        // An unknown page name falls back to GENERAL instead of showing an empty list.
        page = Arrays.asList(PAGES).contains(p) ? p : "GENERAL";
        query = "";
        // Leaving the search also drops the box's focus and any preview.
        searching = peek = false;
        scroll = 0;
    }

    /** Lists the settings of every page whose label holds the query. */
    void showSearch(String q) {
        // A null query counts as empty, which returns to the page view; scroll resets since the
        // result list changes.
        query = q == null ? "" : q;
        scroll = 0;
    }

    void startTutorial() {
        showTourStep(0);
    }

    void showTourStep(int step) {
        // The step is clamped into the TOUR array: with its 12 steps, asking for step 20 shows
        // step 11, the last.
        tour = Math.max(0, Math.min(TOUR.length - 1, step));
        showPage(TOUR[tour]);
    }

    // -- the table --------------------------------------------------------------------------------

    /** (Re)builds every entry; done after each change, as some pages list what the user made. */
    private void build() {
        // Every entry and its lambdas are made afresh, so lists such as saved presets, pinned
        // names and the alert order match the config as it now is.
        entries.clear();
        // at must be set before any add, as every entry takes its page from it.
        at = "GENERAL";
        // The cycle spec makes the language choices from LANGUAGES; choices then only sets the
        // prefix, since it is given no choices of its own.
        choices(cycles("general.language=language:" + String.join(",", LANGUAGES)), "lang.").after = game::applyLanguage;
        number("general.menu_scale", "menuScale", 60, 150, 10, "%");
        // The after hook runs once the config is saved, so it reads the new cleanFont value.
        toggles("general.clean_font=cleanFont").after = () -> CleanFont.enabled = config.cleanFont;
        toggles("general.profile_card=profileCard", "general.streamer=streamerMode", "general.update_notice=updateNotice");
        button("general.update", () -> game.onCommand("/lookout update"));
        button("general.discord", () -> Links.open(Links.DISCORD));
        toggles("general.flagger=flagger", "general.flagger_chat=flaggerChat", "general.health_diff=healthDiff",
                "general.no_shop_delay=noShopDelay");

        at = "LOOK";
        // Theme and accent are not plain fields: the cycle works on enum names and hands the
        // picked name to the config or game to apply.
        choices(add("look.theme", Kind.CYCLE, () -> config.theme().name(),
                v -> config.applyTheme(Theme.named((String) v))), "theme.", names(Theme.values()));
        choices(add("look.accent", Kind.CYCLE, () -> Accent.current().name(),
                v -> game.setAccent(Accent.named((String) v))), "accent.", names(Accent.values())).swatch =
                v -> Accent.named(v).argb();
        // A hex text field: parseHex gives a negative number for input it rejects, and then the
        // custom accent is left as it was.
        add("look.custom", Kind.TEXT, () -> Accent.toHex(Accent.custom()), v -> {
            int rgb = Accent.parseHex((String) v);
            if (rgb >= 0) game.setCustomAccent(rgb);
        }).maxLength = 7;
        percent("look.tab_opacity", "tabOpacity", 5);
        number("look.radius", "cornerRadius", LookoutConfig.CORNER_RADIUS.min, LookoutConfig.CORNER_RADIUS.max, 1, "");
        percent("look.hud_opacity", "hudOpacity", 5);
        number("look.hud_radius", "hudCornerRadius", LookoutConfig.CORNER_RADIUS.min, LookoutConfig.CORNER_RADIUS.max, 1, "");
        toggles("look.shadow=textShadow", "look.stripes=rowStripes");

        at = "LAYOUT";
        button("layout.open", () -> field_146297_k.func_147108_a(new EditLayoutScreen(game, this)));
        // One button per panel preset; each lambda captures its own id.
        for (String id : LookoutConfig.PANEL_PRESETS) button("panels.preset." + id, () -> config.applyPanelPreset(id));
        for (String p : new String[] {"party", "height", "base", "upgrades", "team", "team_chest", "ender"}) {
            // One opacity row per game panel, all under the key layout.panel_bg; args adds the
            // panel's name so the labels differ. The value goes into the panelBg map by panel
            // name.
            range(add("layout.panel_bg", Kind.NUMBER, () -> config.bg(p), v -> config.panelBg.put(p, (Integer) v)),
                    LookoutConfig.OPACITY.min, LookoutConfig.OPACITY.max, 5, "%").args = new Object[] {I18n.t("layout.piece." + p)};
        }
        for (String p : new String[] {"ping", "party", "session", "timers", "toasts", "tab", "height", "base",
                "upgrades", "team", "team_chest", "ender"}) {
            // Same pattern as the opacity rows: one font toggle per piece, stored in the
            // panelInter map.
            add("layout.panel_font", Kind.TOGGLE, () -> config.inter(p), v -> config.panelInter.put(p, (Boolean) v))
                    .args = new Object[] {I18n.t("layout.piece." + p)};
        }

        at = "PRESETS";
        for (OverlayPreset o : OverlayPreset.values()) {
            // The right end shows a green check while the config matches the overlay preset; a
            // click applies it.
            add("presets.overlay." + o.name(), Kind.BUTTON, () -> o.matches(config) ? "§a✔" : "›", v -> o.apply(config));
        }
        // The field's get shows the count of saved presets against the maximum; blank makes typing
        // start empty, and the typed name is passed to savePreset.
        Entry save = add("presets.new", Kind.TEXT, () -> config.presets.size() + "/" + CustomPreset.MAX_PRESETS,
                v -> game.savePreset((String) v));
        save.maxLength = CustomPreset.MAX_NAME;
        save.blank = true;
        // One row per saved preset: raw shows the user's name, and alt, the ✕, removes the preset
        // from the config list.
        for (CustomPreset p : config.presets) {
            Entry e = add("presets.saved", Kind.BUTTON, () -> p.matches(config) ? "§a✔" : "", v -> p.apply(config));
            e.raw = p.name;
            e.alt = () -> config.presets.remove(p);
        }

        at = "TAB";
        toggles("tab.enabled=tabEnabled");
        cycles("tab.key_mode=tabKeyMode:HOLD,TOGGLE", "tab.layout=tabLayout:TABLE,CARDS",
                "tab.sort=sort:" + String.join(",", names(TabModel.Sort.values())));
        toggles("tab.ranks=tabRanks", "tab.new_stars=tabNewStars", "tab.beds=tabBeds");
        cycles("tab.beds_pos=tabBedsPos:BEFORE,AFTER");
        toggles("tab.header=tabHeader", "tab.footer=tabFooter");
        // A three-state setting: null in the config is AUTO, otherwise ON or OFF as a Boolean.
        add("tab.animation", Kind.CYCLE, () -> config.tabAnimation == null ? "AUTO" : config.tabAnimation ? "ON" : "OFF",
                v -> config.tabAnimation = "AUTO".equals(v) ? null : Boolean.valueOf("ON".equals(v)))
                .choices = new String[] {"AUTO", "ON", "OFF"};
        cycles("tab.party_rows=partyRows:SHOW,HIGHLIGHT,HIDE");
        toggles("tab.party_stats=partyStats", "tab.heads=showHeads");
        number("tab.scale", "tabScale", LookoutConfig.TAB_SCALE.min, LookoutConfig.TAB_SCALE.max, 10, "%");

        at = "COLUMNS";
        // The mode cycle changes only this screen's mode and the preview; the column toggles below
        // read columnsFor(mode) on each draw, so they follow it without a rebuild.
        choices(add("columns.mode", Kind.CYCLE, () -> mode, v -> {
            mode = (String) v;
            game.previewMode(GameMode.valueOf(mode));
        }), "mode.", COLUMN_MODES);
        for (Column c : Column.values()) {
            // A column is on when the chosen mode's list holds it; the click goes through column,
            // which keeps the list in order.
            add("column." + c.name(), Kind.TOGGLE, () -> config.columnsFor(GameMode.valueOf(mode)).contains(c),
                    v -> column(c, (Boolean) v));
        }

        at = "HIGHLIGHT";
        String colours = String.join(",", names(Highlight.values()));
        toggles("highlight.self=highlightSelf");
        cycles("highlight.self_color=highlightSelfColor:" + colours);
        toggles("highlight.team=highlightTeam");
        cycles("highlight.team_color=highlightTeamColor:" + colours);
        toggles("tab.highlight_party=highlightParty");
        cycles("highlight.party_color=highlightPartyColor:" + colours);
        toggles("highlight.arrow=teamArrow", "highlight.arrow_outline=teamArrowOutline");
        cycles("highlight.arrow_color=teamArrowColor:TEAM," + colours);
        // Applies only to entries already added on this page, so the arrow size and thickness rows
        // added below keep the default prefix and no swatch.
        for (Entry e : entries) {
            // The colours are named like the accents; "TEAM" has no colour of its own.
            if (e.page.equals(at)) {
                e.prefix = "accent.";
                // Highlight.named falls back to WHITE for an unknown name, and the OR makes the
                // colour fully opaque for the square.
                e.swatch = v -> "TEAM".equals(v) ? null : 0xFF000000 | Highlight.named(v, Highlight.WHITE).rgb;
            }
        }
        number("highlight.arrow_size", "teamArrowSize", 50, 300, 10, "%");
        number("highlight.arrow_thickness", "teamArrowThickness", 1, 5, 1, "");

        at = "THREAT";
        cycles("threat.preset=threatPreset:CASUAL,SWEAT");
        // No extra choices are passed, so the cycle keeps LOW to EXTREME and only the prefix
        // changes to threat.
        choices(cycles("threat.nick_level=nickLevel:LOW,MEDIUM,HIGH,EXTREME"), "threat.");
        toggles("threat.show=showThreat");

        at = "TAGS";
        toggles("tags.urchin=urchinEnabled");
        // The key itself is never shown again: the field shows its mask and the provider's verdict.
        Entry key = add("tags.urchin_key", Kind.TEXT, () -> {
            ProviderKeys keys = game.providerKeys();
            ProviderKeys.Status s = keys.status(ProviderKeys.Provider.URCHIN);
            // The masked key is followed by a green check when the provider accepted it, a red
            // cross when it refused it, and nothing for any other status.
            return ProviderKeys.masked(keys.get(ProviderKeys.Provider.URCHIN))
                    + (s == ProviderKeys.Status.OK ? " §a✔" : s == ProviderKeys.Status.REFUSED ? " §c✘" : "");
        }, v -> game.useUrchinKey((String) v));
        key.maxLength = 128;
        // Editing starts empty, so the masked text is never sent back as a key.
        key.blank = true;
        toggles("tags.sniper_hints=sniperHints", "tags.user_marks=userMarks");
        choices(cycles("tags.levelhead=levelheadFormat:OFF,RANK_ELO,BR_RANK,RANK,BR_ELO,ELO,DOT,BR_RANK_ELO"),
                "levelhead.");
        cycles("tags.levelhead_pos=levelheadPos:ABOVE,BESIDE");
        number("tags.levelhead_scale", "levelheadScale", LookoutConfig.HUD_SCALE.min, LookoutConfig.HUD_SCALE.max, 10, "%");
        percent("tags.levelhead_bg", "levelheadBg", 5);

        at = "SESSION";
        toggles("general.session=sessionHud");
        // The placement screen gets this screen as its parent, so Esc or Done there comes back
        // here.
        button("session.place", () -> field_146297_k.func_147108_a(new PlacementScreen(game, this)));
        toggles("session.stars_line=sessionStars", "session.month_toggle=monthlyStats", "session.ping=showPing",
                "session.ping_panel=pingPanel");

        at = "TIMERS";
        toggles("timers.on=timers");
        cycles("timers.place=timersPlace:HUD,HEADER,FOOTER");
        percent("timers.opacity", "timersOpacity", 5);
        toggles("timers.diamond=timerDiamond", "timers.emerald=timerEmerald", "timers.count=timerCount",
                "timers.names=timerNames", "timers.diamond_up=timerDiamondUp", "timers.emerald_up=timerEmeraldUp",
                "timers.bed_gone=timerBedGone", "timers.sudden=timerSudden", "timers.border=timerBorder");

        // The layout editor's gears send the game panels here, beside the alerts.
        at = "ALERTS";
        // This button only switches the page; the config is still saved and the table rebuilt, as
        // for any change.
        button("alerts.style", () -> showPage("ALERT_STYLE"));
        number("alerts.delay", "alertDelay", 0, 10, 1, "s");
        toggles("alerts.party_join=partyJoinAlert", "alerts.invite=inviteAlert", "alerts.mention=mentionAlert",
                "party.panel_toggle=partyPanel", "team.toggle=teamPanel", "team.heads=teamHeads", "team.self=teamSelf",
                "team.held=teamHeld", "team.distance=teamDistance", "team.iron_alert=teamIronAlert");
        cycles("team.health=teamHealth:HEARTS,NUMBER,OFF", "team.armor_check=teamArmorCheck:ALL,RANKED,OFF");
        toggles("team.helmet=teamShowHelmet", "team.chestplate=teamShowChest", "team.leggings=teamShowLegs",
                "team.boots=teamShowBoots", "upgrades.toggle=upgradesPanel", "height.toggle=heightPanel");
        text("height.label", "heightLabel", 24);
        cycles("height.style=heightStyle:ONE_LINE,TWO_LINES");
        toggles("height.icon=heightIcon", "height.overlay=heightOverlay");
        number("height.overlay_color", "heightOverlayColor", 0, 7, 1, "");
        percent("height.overlay_opacity", "heightOverlayOpacity", 5);
        toggles("base.toggle=basePanel");
        // The base colour choices mix names with the digits 0 to 7, which choiceName shows through
        // their choice. keys or as the bare digit.
        cycles("base.color=baseColor:TEAM,ACCENT,0,1,2,3,4,5,6,7");
        for (String chest : new String[] {"ender", "team"}) {
            // Builds the same rows for both chests; the field prefix differs from the key, so
            // "team" gives chest.team_toggle writing teamChestShown and "ender" gives
            // chest.ender_toggle writing enderShown.
            String c = "chest." + chest, f = chest.equals("ender") ? "ender" : "teamChest";
            toggles(c + "_toggle=" + f + "Shown");
            cycles(c + "_style=" + f + "Style:GRID,LIST");
            toggles(c + "_title=" + f + "Title", c + "_hide_empty=" + f + "HideEmpty");
            number(c + "_columns", f + "Columns", 1, 27, 1, "");
        }

        at = "CHAT_ALERT";
        toggles("alerts.chat=chatAlerts", "alerts.threats=chatThreats", "alerts.nicks=chatNicks",
                "alerts.repeats=chatRepeats", "alerts.flags=chatFlags", "alerts.teammates=alertTeammates");

        at = "PARTY_ALERT";
        toggles("alerts.party=partyAlert", "alerts.summary=alertSummary");

        at = "ALERT_STYLE";
        cycles("alerts.name_color=alertNameColor:THREAT,TEAM,WHITE");
        toggles("alerts.stacked=alertStacked", "alerts.rank=alertRank", "alerts.star=alertStar",
                "alerts.fkdr=alertFkdr", "alerts.wlr=alertWlr", "alerts.ws=alertWs");
        // One row per alert part in its current order, labelled with its position; the row's
        // button moves the part up through moveUp.
        List<GameAlert.Part> order = order();
        for (int i = 0; i < order.size(); i++) {
            GameAlert.Part p = order.get(i);
            add("alerts.order", Kind.BUTTON, () -> "↑", v -> moveUp(p)).args =
                    new Object[] {i + 1, I18n.t("alerts." + p.name().toLowerCase(Locale.ROOT))};
        }

        at = "SOUNDS";
        toggles("sounds.on=sounds");
        // After each volume step the threat sound plays at the new volume, so the change can be
        // heard.
        percent("sounds.volume", "soundVolume", 10).after =
                () -> Sounds.playNow(Sounds.choiceFor(GameAlert.Sound.THREAT, config), config.soundVolume);
        for (String kind : new String[] {"Threat", "Nick", "Party", "Repeat"}) {
            // Picking a sound plays it.
            GameAlert.Sound sound = GameAlert.Sound.valueOf(kind.toUpperCase(Locale.ROOT));
            String soundKey = "sounds." + kind.toLowerCase(Locale.ROOT);
            toggles(soundKey + "=sound" + kind);
            Field id = field("sound" + kind + "Id");
            // write converts the picked name to the field's enum when the field is an enum, and
            // the after hook plays the newly picked sound.
            choices(add(soundKey + "_sound", Kind.CYCLE, () -> Sounds.choiceFor(sound, config).name(), v -> write(id, v)),
                    "sound.", names(Sounds.Choice.values())).after =
                    () -> Sounds.playNow(Sounds.choiceFor(sound, config), config.soundVolume);
        }

        at = "NOTIFY";
        cycles("notify.style=notifyStyle:NORMAL,COMPACT,MINIMAL");
        for (String kind : new String[] {"Flags", "Alerts", "Reports", "Info"}) {
            // For "Flags" this gives the key notify.flags and the field notifyFlags, with the
            // choices CHAT, TOAST and BOTH.
            cycles("notify." + kind.toLowerCase(Locale.ROOT) + "=notify" + kind + ":CHAT,TOAST,BOTH");
        }
        percent("notify.opacity", "toastOpacity", 5);
        number("notify.seconds", "toastSeconds", 1, 60, 1, "s");

        at = "CHAT";
        toggles("cleaner.lobby_joins=cleanLobbyJoins", "cleaner.rewards=cleanRewards",
                "cleaner.purchases=cleanPurchases", "cleaner.announcements=cleanAnnouncements",
                "cleaner.quests=cleanQuests", "chat.elo=chatElo", "chat.key_moments=keyMoments");
        text("chat.auto_message", "autoMessage", AutoGg.MAX_LENGTH);

        at = "PINNED";
        for (String name : config.pinned) {
            // One row per pinned name, shown raw; the button unpins that name, and the rebuild
            // after the change drops the row.
            add("pinned.unpin", Kind.BUTTON, () -> "§7" + I18n.t("settings.unpin"), v -> game.unpin(name)).raw = name;
        }
        // A placeholder with no set, so it shows the text but cannot be clicked.
        if (config.pinned.isEmpty()) add("settings.pinned_none", Kind.BUTTON, () -> "", null);

        at = "WHATS_NEW";
        for (WhatsNew.Item it : WhatsNew.forVersion(LookoutGame.VERSION)) {
            // Each item's text doubles as the key; an item without a page is inert, one with a
            // page jumps to it and lights its label.
            add(it.text, Kind.BUTTON, () -> it.page == null ? "" : "›",
                    it.page == null ? null : v -> jumpLater(it.page, it.label));
        }
    }

    private Entry add(String key, Kind kind, Supplier<Object> get, Consumer<Object> set) {
        // The entry takes the page from at, so add must be called after the page has been set.
        Entry e = new Entry(at, key, kind, get, set);
        entries.add(e);
        return e;
    }

    /** Toggles of config fields, given as "key=field"; returns the last. */
    private Entry toggles(String... specs) {
        Entry last = null;
        for (String s : specs) {
            // Each spec is split at '=': "tab.enabled=tabEnabled" gives the key tab.enabled and
            // the field tabEnabled. A field that does not exist throws during build.
            Field f = field(s.substring(s.indexOf('=') + 1));
            last = add(s.substring(0, s.indexOf('=')), Kind.TOGGLE, () -> read(f), v -> write(f, v));
        }
        return last;
    }

    /** Cycles of config fields, given as "key=field:CHOICE,CHOICE"; returns the last. */
    private Entry cycles(String... specs) {
        Entry last = null;
        for (String s : specs) {
            // "tab.key_mode=tabKeyMode:HOLD,TOGGLE" gives the key tab.key_mode, the field
            // tabKeyMode and the choices HOLD and TOGGLE.
            int eq = s.indexOf('='), colon = s.indexOf(':');
            Field f = field(s.substring(eq + 1, colon));
            last = add(s.substring(0, eq), Kind.CYCLE, () -> read(f), v -> write(f, v));
            last.choices = s.substring(colon + 1).split(",");
        }
        return last;
    }

    private Entry number(String key, String field, int min, int max, int step, String unit) {
        Field f = field(field);
        // The row reads and writes the field directly; range adds the bounds use keeps the value
        // within.
        return range(add(key, Kind.NUMBER, () -> read(f), v -> write(f, v)), min, max, step, unit);
    }

    private Entry percent(String key, String field, int step) {
        // Opacity settings share the OPACITY bounds and show a percent unit.
        return number(key, field, LookoutConfig.OPACITY.min, LookoutConfig.OPACITY.max, step, "%");
    }

    private void text(String key, String field, int maxLength) {
        Field f = field(field);
        // The text is written as typed, after edit has capped its length at maxLength.
        add(key, Kind.TEXT, () -> read(f), v -> write(f, v)).maxLength = maxLength;
    }

    private void button(String key, Runnable action) {
        // The value shown at the right end is always the › arrow; the set ignores its argument and
        // runs the action.
        add(key, Kind.BUTTON, () -> "›", v -> action.run());
    }

    private static Entry choices(Entry e, String prefix, String... choices) {
        e.prefix = prefix;
        // With no choices given, the entry keeps the list it already had, so choices can also be
        // used just to set the prefix.
        if (choices.length > 0) e.choices = choices;
        return e;
    }

    private static Entry range(Entry e, int min, int max, int step, String unit) {
        e.min = min;
        e.max = max;
        e.step = step;
        e.unit = unit;
        return e;
    }

    private static String[] names(Enum<?>[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i].name();
        return out;
    }

    private static Field field(String name) {
        try {
            // getField finds only public fields, so every field named in a spec must be public on
            // LookoutConfig.
            return LookoutConfig.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("no setting " + name, e);
        }
    }

    /** A setting's value; an enum reads as its name. */
    private Object read(Field f) {
        try {
            Object v = f.get(config);
            // Enum values are given as names so cycles can compare them with their string choices.
            return v instanceof Enum ? ((Enum<?>) v).name() : v;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void write(Field f, Object v) {
        try {
            // A string written to an enum field is converted with Enum.valueOf, which throws for a
            // name that the enum does not have; other values are set as they are.
            f.set(config, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), (String) v) : v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds or removes a column of the chosen mode; an added one goes where the column order puts it. */
    private void column(Column c, boolean on) {
        // The chosen mode's list is copied, the column removed, and the insertion point found by
        // enum order: with [A, C] and B between them in Column, i stops at 1 and the list becomes
        // [A, B, C]. Turning a column off is just the removal.
        List<Column> list = new ArrayList<>(config.columnsFor(GameMode.valueOf(mode)));
        list.remove(c);
        int i = 0;
        while (i < list.size() && list.get(i).ordinal() < c.ordinal()) i++;
        if (on) list.add(i, c);
        // Each mode has its own config list; BEDWARS, like any other mode, writes the default
        // columns field.
        switch (mode) {
            case "SKYWARS": config.skywarsColumns = list; break;
            case "DUELS": config.duelsColumns = list; break;
            case "BRIDGE": config.bridgeColumns = list; break;
            default: config.columns = list; break;
        }
    }

    /** The alert's field order, read as the alert reads it. */
    private List<GameAlert.Part> order() {
        // A copy, so moveUp can reorder it freely before writing the result back.
        return new ArrayList<>(LookoutGame.alertOrder(config));
    }

    /** Moves a field one place up; the first goes to the end. */
    private void moveUp(GameAlert.Part p) {
        List<GameAlert.Part> order = order();
        // With [A, B, C], moving A (index 0) gives [B, C, A]; moving C (index 2) gives [A, C, B].
        // The order is stored as comma-joined names.
        int i = order.indexOf(p);
        order.remove(i);
        order.add(i == 0 ? order.size() : i - 1, p);
        String[] out = new String[order.size()];
        for (int j = 0; j < out.length; j++) out[j] = order.get(j).name();
        config.alertOrder = String.join(",", out);
    }

    /** The rows shown: the search results, else the page's entries. */
    private List<Entry> shown() {
        List<Entry> out = new ArrayList<>();
        // With a query, rows from every page whose label contains it are kept, ignoring case and
        // the § colour codes; without one, only the current page's rows are kept.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Entry e : entries) {
            if (q.isEmpty() ? e.page.equals(page)
                    : e.label().replaceAll("§.?", "").toLowerCase(Locale.ROOT).contains(q)) out.add(e);
        }
        return out;
    }

    /** One click on an entry: dir is 1 forward, -1 back (right-click or the ‹ arrow). */
    private void use(Entry e, int dir) {
        // Rows without a set ignore clicks, whatever their kind.
        if (e.set == null) return;
        if (e.kind == Kind.TEXT) {
            editing = e;
            // Typing only starts here; nothing is saved until commit. blank fields, and those
            // whose value is null, start empty.
            typed = e.blank || e.get.get() == null ? "" : String.valueOf(e.get.get());
            return;
        }
        if (e.kind == Kind.TOGGLE) {
            e.set.accept(!Boolean.TRUE.equals(e.get.get()));
        } else if (e.kind == Kind.CYCLE) {
            // A value outside the choices reads as the first.
            int i = Math.max(0, Arrays.asList(e.choices).indexOf(String.valueOf(e.get.get())));
            // Adding the length keeps the index non-negative: with [HOLD, TOGGLE] at HOLD (0), a
            // step back gives (0 - 1 + 2) % 2 = 1, TOGGLE.
            e.set.accept(e.choices[(i + dir + e.choices.length) % e.choices.length]);
        } else if (e.kind == Kind.NUMBER) {
            // Clamped to the row's bounds: a delay of 0 with a step back stays 0.
            e.set.accept(Math.max(e.min, Math.min(e.max, (Integer) e.get.get() + dir * e.step)));
        } else {
            // Buttons get null; their set runs the action and ignores the value.
            e.set.accept(null);
        }
        changed(e);
    }

    private void changed(Entry e) {
        // The config is saved and the tab told before the after hook runs, so hooks such as
        // applyLanguage or playing a sound see the new value; the rebuild comes last so added or
        // removed rows show at the next draw.
        game.saveConfig();
        game.tabChanged();
        if (e.after != null) e.after.run();
        build();
    }

    private void commit() {
        // editing is cleared first, since the rebuild in changed replaces every entry and the old
        // one would never match a row again.
        Entry e = editing;
        editing = null;
        e.set.accept(typed);
        changed(e);
    }

    // -- drawing ----------------------------------------------------------------------------------

    @Override
    public void func_73866_w_() {
        // Repeat events let a held key, such as Backspace, act more than once while typing.
        Keyboard.enableRepeatEvents(true);
    }

    @Override
    public boolean func_73868_f() {
        return false; // the game keeps running behind it
    }

    private void area(int x, int y, int w, int h, IntConsumer action) {
        // Areas are tested from the last added to the first, so an area added later, drawn on top,
        // takes the click.
        areas.add(new int[] {x, y, w, h});
        actions.add(action);
    }

    private static void box(int x, int y, int w, int h, int radius, int argb) {
        Draw.roundedRect(x, y, x + w, y + h, radius, argb);
    }

    private static void print(String s, int x, int y, int argb) {
        CleanFont.get().func_175065_a(s, x, y, argb, false);
    }

    /** Whether the page shows a preview: the tab's for the tab pages, the game panels' for ALERTS. */
    private boolean previewed() {
        // The preview pill shows only on a page view, never on search results.
        return query.isEmpty() && Arrays.asList("TAB", "COLUMNS", "HIGHLIGHT", "LOOK", "THREAT", "ALERTS").contains(page);
    }

    @Override
    public void func_73863_a(int screenX, int screenY, float partialTicks) {
        // The hit areas are rebuilt on every frame; a click is tested against those of the last
        // frame drawn.
        areas.clear();
        actions.clear();
        FontRenderer f = CleanFont.get();
        int sw = field_146294_l, sh = field_146295_m;
        // Peek draws at scale 1 without the menu; a single area over the whole window brings the
        // menu back, and the click handler skips the division by k in this state.
        if (peek) {
            // The preview alone; any click or key brings the settings back.
            Draw.newPanelFrame();
            if (page.equals("ALERTS")) game.panels().drawPreviews(sw, sh);
            else game.previewTab(new ScaledResolution(field_146297_k));
            String back = I18n.t("settings.peek_back");
            int bw = f.func_78256_a(back) + 12;
            box((sw - bw) / 2, sh - 22, bw, 14, 4, Draw.SURFACE_SOLID);
            print(back, (sw - bw) / 2 + 6, sh - 19, 0xFFE4E4E7);
            area(0, 0, sw, sh, b -> peek = false);
            return;
        }
        func_73734_a(0, 0, sw, sh, DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);
        // menuScale makes the menu bigger or smaller, but never larger than the window.
        k = Math.min(config.menuScale / 100f, Math.min((sw - 8) / (float) W, (sh - 8) / (float) H));
        // The panel is centred in scaled units: in an 854-wide window at k = 1, px is (854 - 440)
        // / 2 = 207.
        px = ((int) (sw / k) - W) / 2;
        py = ((int) (sh / k) - H) / 2;
        // The mouse is divided by k so hover tests match the scaled drawing.
        int mx = (int) (screenX / k), my = (int) (screenY / k);
        // Pushed here and popped before super draws, so everything in between is scaled by k.
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(k, k, 1f);
        box(px, py, W, H, 6, Draw.SURFACE_SOLID);
        box(px, py, SIDE, H, 6, 0xFF1B1B20);

        // Sidebar: title, search box, the pages (a dot marks NEW settings), Done.
        print("§l" + I18n.t("settings.title"), px + 10, py + 9, 0xFFE4E4E7);
        box(px + 8, py + 23, SIDE - 16, 14, 3, searching ? Draw.ACCENT : 0xFF34343B);
        box(px + 9, py + 24, SIDE - 18, 12, 2, Draw.SURFACE_SOLID);
        // The caret blinks, on for 500 ms and off for 500 ms.
        String caret = System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "";
        Draw.fitted(f, query.isEmpty() && !searching ? "§8" + I18n.t("settings.search") : query + (searching ? caret : ""),
                px + 13, py + 26, SIDE - 26, 0xFFE4E4E7, false, false);
        // Clicks clear searching before the actions run, so this area sets it again when the box
        // itself is clicked.
        area(px + 8, py + 23, SIDE - 16, 14, b -> searching = true);
        for (int i = 0; i < PAGES.length; i++) {
            String p = PAGES[i];
            int y = py + 44 + i * TAB_ROW;
            boolean on = query.isEmpty() && p.equals(page);
            if (on || Draw.inside(mx, my, px + 6, y, SIDE - 12, TAB_ROW)) box(px + 6, y, SIDE - 12, TAB_ROW, 3, 0xFF26262C);
            if (on) box(px + 6, y + 3, 2, TAB_ROW - 6, 1, Draw.ACCENT);
            Draw.fitted(f, I18n.t("settings.page." + p), px + 12, y + 2, SIDE - 28, on ? 0xFFE4E4E7 : 0xFF8A8A93, false, false);
            // Marks a page that holds at least one setting marked NEW; one dot is enough, so the
            // search stops at the first.
            for (Entry e : entries) {
                if (e.page.equals(p) && NEW.contains(e.key)) {
                    box(px + SIDE - 14, y + 4, 4, 4, 2, Draw.ACCENT);
                    break;
                }
            }
            area(px + 6, y, SIDE - 12, TAB_ROW, b -> showPage(p));
        }
        box(px + 8, py + H - 22, SIDE - 16, 16, 3, Draw.ACCENT);
        Draw.fitted(f, I18n.t("layout.done"), px + 10, py + H - 18, SIDE - 20, Draw.ACCENT_INK, false, true);
        area(px + 8, py + H - 22, SIDE - 16, 16, b -> close());

        // Content: the title, the preview pill, then the rows.
        int x0 = px + SIDE + 10, cw = W - SIDE - 20;
        String title = query.isEmpty() ? I18n.t("settings.page." + page) : I18n.t("settings.results", query);
        Draw.fitted(f, "§l" + title, x0, py + 10, cw - 70, 0xFFE4E4E7, false, false);
        if (previewed()) {
            String label = I18n.t("settings.preview");
            int pw = f.func_78256_a(label) + 12;
            box(x0 + cw - pw, py + 7, pw, 14, 7, Draw.inside(mx, my, x0 + cw - pw, py + 7, pw, 14) ? Draw.ACCENT : 0xFF34343B);
            print(label, x0 + cw - pw + 6, py + 10, 0xFFE4E4E7);
            area(x0 + cw - pw, py + 7, pw, 14, b -> peek = true);
        }
        // The list ends higher while the tour runs, leaving room for the tour card below it.
        int top = py + 28, bottom = py + H - (tour >= 0 ? 78 : 18);
        List<Entry> rows = shown();
        int[] heights = new int[rows.size()];
        int total = 0;
        for (int i = 0; i < heights.length; i++) {
            // An entry asked for by a jump is scrolled to the top and lit for two seconds.
            if (rows.get(i).key.equals(pendingEntry)) {
                scroll = total;
                flashKey = pendingEntry;
                flashUntil = System.currentTimeMillis() + 2000;
            }
            heights[i] = height(f, rows.get(i), cw);
            total += heights[i];
        }
        // The jump is tried once: if no shown row has the key, it is dropped without scrolling.
        pendingEntry = null;
        // Keeps the list within its content: with 300 units of rows and 250 visible, scroll ends
        // between 0 and 50; a list shorter than the view always sits at 0.
        scroll = Math.max(0, Math.min(scroll, total - (bottom - top)));
        Draw.clip(x0 - 4, top, cw + 8, bottom - top, k);
        int y = top - scroll;
        for (int i = 0; i < heights.length; i++) {
            // Only rows overlapping the visible band are drawn, so only they add hit areas.
            if (y + heights[i] > top && y < bottom) row(f, rows.get(i), x0, y, cw, heights[i], mx, my, top, bottom);
            y += heights[i];
        }
        // The clip ends here; the tour card and the hint are drawn outside it.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        if (rows.isEmpty()) print(I18n.t("settings.no_results"), x0 + 4, top + 4, 0xFF8A8A93);

        if (tour >= 0) drawTour(f, x0, cw, mx, my);
        else Draw.fitted(f, I18n.t("settings.hint"), x0, py + H - 13, cw, 0xFF5A5A63, false, false);
        GlStateManager.func_179121_F();
        super.func_73863_a(screenX, screenY, partialTicks);
    }

    /** The width the value takes at a row's right end. */
    private static int valueWidth(Entry e) {
        // Toggle 24, text 124, cycle and number 104, a button with a ✕ 40, and any other button 28
        // units wide.
        return e.kind == Kind.TOGGLE ? 24 : e.kind == Kind.TEXT ? 124 : e.kind != Kind.BUTTON ? 104
                : e.alt != null ? 40 : 28;
    }

    private static List<String> lines(FontRenderer f, Entry e, int cw) {
        // The label wraps in what the value leaves: with cw = 440 - 118 - 20 = 302, a toggle's
        // label gets 302 - 12 - 24 = 266 units, and 24 fewer when the NEW tag follows it.
        List<String> lines = f.func_78271_c(e.label(), cw - 12 - valueWidth(e) - (NEW.contains(e.key) ? 24 : 0));
        // An empty label still gives one line, so the row has a height and the NEW tag a last line
        // to follow.
        return lines.isEmpty() ? Arrays.asList("") : lines;
    }

    private static int height(FontRenderer f, Entry e, int cw) {
        // One line gives max(16, 16) = 16 units; two lines give 26.
        return Math.max(ROW, lines(f, e, cw).size() * 10 + 6);
    }

    /**
     * One row: the label (with NEW and, in search results, its page) and the value at the right.
     * A click on the row steps the value forward, a right-click or a click on ‹ steps it back.
     */
    private void row(FontRenderer f, Entry e, int x, int y, int w, int h, int mx, int my, int top, int bottom) {
        // The hit areas keep to the visible part of the list.
        int ay = Math.max(y, top), ah = Math.min(y + h, bottom) - ay, right = x + w - 4, vy = y + (h - 8) / 2;
        // The jumped-to row is tinted with the accent at low alpha while the flash lasts;
        // otherwise a clickable row under the mouse is shaded.
        if (e.key.equals(flashKey) && System.currentTimeMillis() < flashUntil) {
            box(x - 4, y, w + 8, h, 3, 0x40000000 | (Draw.ACCENT & 0xFFFFFF));
        } else if (e.set != null && Draw.inside(mx, my, x - 4, ay, w + 8, ah)) {
            box(x - 4, y, w + 8, h, 3, 0xFF1E1E23);
        }
        // The row's area is added before those of its ‹ and ✕, so those, tried first, win where
        // they overlap. Button 1 is the right mouse button, which steps back.
        area(x - 4, ay, w + 8, ah, b -> use(e, b == 1 ? -1 : 1));
        List<String> lines = lines(f, e, w);
        int ly = y + (h - lines.size() * 10) / 2 + 1;
        for (int i = 0; i < lines.size(); i++) print(lines.get(i), x + 4, ly + i * 10, 0xFFE4E4E7);
        if (NEW.contains(e.key)) {
            // The NEW tag is placed after the end of the last wrapped line, on that line.
            int nx = x + 8 + f.func_78256_a(lines.get(lines.size() - 1)), ny = ly + (lines.size() - 1) * 10 - 1;
            String tag = I18n.t("settings.new");
            box(nx, ny, f.func_78256_a(tag) + 6, 10, 3, Draw.ACCENT);
            print(tag, nx + 3, ny + 1, Draw.ACCENT_INK);
        }
        if (!query.isEmpty()) {
            String where = I18n.t("settings.page." + e.page);
            // In search results the page name is printed just left of the value, so a result shows
            // where it lives.
            print(where, right - valueWidth(e) - 2 - f.func_78256_a(where), vy, 0xFF5A5A63);
        }
        Object v = e.get.get();
        if (e.kind == Kind.TOGGLE) {
            boolean on = Boolean.TRUE.equals(v);
            box(right - 18, vy - 1, 18, 10, 5, on ? Draw.ACCENT : 0xFF34343B);
            box(on ? right - 9 : right - 17, vy, 8, 8, 4, 0xFFE4E4E7);
        } else if (e.kind == Kind.CYCLE || e.kind == Kind.NUMBER) {
            String s = e.kind == Kind.NUMBER ? v + e.unit : choiceName(e, String.valueOf(v));
            // The value text is capped at the value width less 30, 74 units for cycles and
            // numbers, leaving room for the arrows and the swatch.
            int sw = Math.min(f.func_78256_a(s), valueWidth(e) - 30);
            Draw.fitted(f, s, right - 10 - sw, vy, sw, 0xFFE4E4E7, false, true);
            print("‹", right - 20 - sw, vy, 0xFFAAAAAA);
            print("›", right - 4, vy, 0xFFAAAAAA);
            Integer colour = e.swatch == null ? null : e.swatch.apply(String.valueOf(v));
            if (colour != null) box(right - 32 - sw, vy, 8, 8, 2, colour);
            // The ‹ has its own area, so a left click on it steps back instead of forward.
            area(right - 22 - sw, ay, 10, ah, b -> use(e, -1));
        } else if (e.kind == Kind.TEXT) {
            int bx = right - valueWidth(e) + 4;
            box(bx, vy - 3, right - bx, 13, 3, editing == e ? Draw.ACCENT : 0xFF34343B);
            box(bx + 1, vy - 2, right - bx - 2, 11, 2, Draw.SURFACE_SOLID);
            // The field being edited shows the typed text and a blinking caret; an empty value
            // shows the greyed empty text.
            String s = editing == e ? typed + (System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "")
                    : v == null || v.toString().isEmpty() ? "§8" + I18n.t("settings.empty") : v.toString();
            Draw.fitted(f, s, bx + 4, vy, right - bx - 8, 0xFFE4E4E7, false, false);
        } else {
            String s = String.valueOf(v);
            // The button's text is right-aligned, moved left to make room when a ✕ follows.
            int end = e.alt == null ? right : right - 14;
            print(s, end - f.func_78256_a(s), vy, 0xFF8A8A93);
            if (e.alt != null) {
                print("§c✕", right - 6, vy, 0xFFFFFFFF);
                // The ✕ runs the removal and then changed, so it is saved and the row disappears
                // at the rebuild.
                area(right - 10, ay, 14, ah, b -> {
                    e.alt.run();
                    changed(e);
                });
            }
        }
    }

    /** A choice's name from its own key, else the plain choice key; a choice with neither shows as it is. */
    private static String choiceName(Entry e, String choice) {
        for (String key : new String[] {e.prefix + choice, "choice." + choice}) {
            // A key whose text equals the key itself counts as having no text, and the next key is
            // tried.
            if (!I18n.t(key).equals(key)) return I18n.t(key);
        }
        return choice;
    }

    /** The tour card under the list: the step, its text, and Back / Next (Finish on the last). */
    private void drawTour(FontRenderer f, int x, int w, int mx, int my) {
        // The card fills the space that the list gives up while the tour runs.
        int y = py + H - 74;
        box(x - 4, y, w + 8, 66, 4, 0xFF1E1E23);
        box(x - 4, y + 6, 2, 54, 1, Draw.ACCENT);
        // This area does nothing; it takes clicks on the card that miss its buttons, so they reach
        // no other area.
        area(x - 4, y, w + 8, 66, b -> { });
        print(I18n.t("wizard.step", tour + 1, TOUR.length), x + 4, y + 6, Draw.ACCENT);
        // At most four lines of the step's text are shown; any more are not drawn.
        List<String> lines = f.func_78271_c(I18n.t("settings.tour." + tour), w - 8);
        for (int i = 0; i < Math.min(4, lines.size()); i++) print(lines.get(i), x + 4, y + 18 + i * 10, 0xFFE4E4E7);
        String next = I18n.t(tour == TOUR.length - 1 ? "wizard.finish" : "wizard.next");
        int nw = f.func_78256_a(next) + 16, nx = x + w - nw;
        box(nx, y + 3, nw, 13, 3, Draw.ACCENT);
        print(next, nx + 8, y + 6, Draw.ACCENT_INK);
        area(nx, y + 3, nw, 13, b -> tourNext(1));
        if (tour > 0) {
            String back = I18n.t("wizard.back");
            int bw = f.func_78256_a(back) + 16, bx = nx - bw - 6;
            box(bx, y + 3, bw, 13, 3, Draw.inside(mx, my, bx, y + 3, bw, 13) ? 0xFF34343B : 0xFF26262C);
            print(back, bx + 8, y + 6, 0xFFE4E4E7);
            area(bx, y + 3, bw, 13, b -> tourNext(-1));
        }
    }

    /** Steps the tour; past the last step it ends. */
    private void tourNext(int dir) {
        // Finish leaves the page as it is and only ends the tour; Back is drawn only from step 1
        // on, and showTourStep clamps in any case.
        if (tour + dir >= TOUR.length) tour = -1;
        else showTourStep(tour + dir);
    }

    // -- input ------------------------------------------------------------------------------------

    @Override
    public void func_146274_d() throws IOException {
        // The wheel scrolls in unscaled units: one notch is three 16-unit rows, 48 units.
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Each notch moves three rows; the draw clamps the result.
        if (wheel != 0) scroll -= Integer.signum(wheel) * ROW * 3;
    }

    @Override
    protected void func_73864_a(int screenX, int screenY, int button) throws IOException {
        // Only the left and right buttons act; any other button is ignored.
        if (button != 0 && button != 1) return;
        // A click anywhere ends the typing first: the field keeps what was typed.
        if (editing != null) commit();
        // The search box loses focus on any click; its own area gives it back.
        searching = false;
        // Peek draws at scale 1, so its clicks are not divided by k.
        float s = peek ? 1f : k;
        // The last area added is drawn on top, so it is tried first.
        for (int i = areas.size() - 1; i >= 0; i--) {
            int[] a = areas.get(i);
            if (Draw.inside((int) (screenX / s), (int) (screenY / s), a[0], a[1], a[2], a[3])) {
                actions.get(i).accept(button);
                return;
            }
        }
    }

    @Override
    protected void func_73869_a(char c, int key) throws IOException {
        // LWJGL key codes: 1 is Escape, 14 Backspace, 28 Enter (156 on the keypad).
        boolean enter = key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER;
        if (peek) {
            // Any key while peeking just returns to the menu, and the key does nothing else.
            peek = false;
        } else if (editing != null) {
            // Escape while editing drops the typed text; the value stays as it was.
            if (key == Keyboard.KEY_ESCAPE) editing = null;
            else if (enter) commit();
            else typed = edit(typed, c, key, editing.maxLength);
        } else if (key == Keyboard.KEY_ESCAPE) {
            // Esc leaves the search, then the tour, then the screen.
            if (searching || !query.isEmpty()) showSearch("");
            else if (tour >= 0) tour = -1;
            else close();
            // The focus is dropped in every Esc case, including when the screen closes.
            searching = false;
        } else if (enter) {
            // Enter steps the tour only when the search box has no focus; it never closes the
            // screen.
            if (tour >= 0 && !searching) tourNext(1);
            searching = false;
        } else if (searching || c >= ' ' && c != '§' && c != 127) {
            // Typing anywhere starts a search.
            searching = true;
            // The search text is capped at 32 characters.
            showSearch(edit(query, c, key, 32));
        }
    }

    private static String edit(String s, char c, int key, int max) {
        // Backspace drops the last character, "abc" giving "ab", and does nothing on an empty
        // string; other keys add a printable character while the string is under max.
        if (key == Keyboard.KEY_BACK) return s.isEmpty() ? s : s.substring(0, s.length() - 1);
        // A section sign would restyle the text, so it is not typed.
        return c >= ' ' && c != '§' && c != 127 && s.length() < max ? s + c : s;
    }

    private void close() {
        // parent is null unless backTo was called, and then this closes the menu.
        field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146281_b() {
        // Repeat events are turned back off for other screens, and the config is saved once more
        // on leaving.
        Keyboard.enableRepeatEvents(false);
        game.saveConfig();
    }
}
