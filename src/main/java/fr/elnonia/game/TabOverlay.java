package fr.elnonia.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.BedStatus;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.RankOrder;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.tab.TabRow;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinRepository;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Draws the stats Tab list in place of the vanilla one, as a table or as team cards.
 */
final class TabOverlay {

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final StatsRepository stats;
    private final RemoteFlags flags;
    private final PartyTracker party;
    private PersonalTags personal = new PersonalTags();
    private UrchinRepository urchin;
    private final NickDetector nicks = new NickDetector();
    /** Games against a player today. */
    private ToIntFunction<LobbyPlayer> encounters = p -> 0;
    private List<TabRow> rows;
    private long rowsBuiltAt;

    TabOverlay(LookoutConfig config, LobbyReader lobby, StatsRepository stats,
            RemoteFlags flags, PartyTracker party) {
        this.party = party;
        this.config = config;
        this.lobby = lobby;
        this.stats = stats;
        this.flags = flags;
    }

    private GameFlagger flagger;

    /** Cheater data source feeding the Flaggers table column. */
    void useFlagger(GameFlagger flagger) {
        this.flagger = flagger;
    }

    /** Connected LookOut users - drives the user mark. */
    private LookoutUsers users;

    void useUsers(LookoutUsers repo) {
        this.users = repo;
    }

    /** Whether this row's tab entry carries the PolyPlus badge. */
    private boolean oneClientBadge(TabRow row) {
        return PolyPlusLink.badged(lobby.info(row.uuid));
    }

    /** Stars gained this session, for the "+N" beside the self row's star. */
    private IntSupplier starsGained = () -> 0;

    void useStarsGained(IntSupplier supplier) {
        starsGained = supplier;
    }

    /** The cell as drawn: the self row's star gets the stars gained appended. */
    private String cellText(TabRow row, Column col, boolean live) {
        String text = row.cell(col);
        // "+N" is added only to the live self row's STAR cell with the setting on, and only for
        // gains above 0. With 3 stars gained the cell ends in " §a+3".
        if (col == Column.STAR && row.self && live
                && config.tabNewStars) {
            int n = starsGained.getAsInt();
            if (n > 0) text += " §a+" + n;
        }
        return text;
    }

    /** Bed slot width - adapts to the bed header's width. */
    private int bedW = 15;
    private static final int ICON_GAP = 2;
    /** Team bed states read off the sidebar. */
    private List<BedStatus.Team> bedsNow = Collections.emptyList();
    /** Whether Lunar icons are drawn beside names. */
    private boolean watchLunar;

    /** Reads bed states off the sidebar live, or sample ones for a dev capture preview. */
    private void readBeds(boolean live) {
        boolean demo = !live && DevCapture.ENABLED;
        // Read as (!live && !demo) || !tabBeds. Beds are cleared when the setting is off, or in a
        // preview outside dev capture.
        if (!live && !demo || !config.tabBeds) {
            bedsNow = Collections.emptyList();
            return;
        }
        List<String> plain = new ArrayList<>();
        if (demo) {
            plain.addAll(Arrays.asList("R Red: \u2714", "B Blue: \u2714", "G Green: 2", "Y Yellow: \u2714",
                    "A Aqua: \u2718", "W White: \u2714", "P Pink: 1", "S Gray: \u2714"));
        } else {
            // Colour codes are stripped before BedStatus parses the lines.
            for (String l : lobby.sidebar()) plain.add(EnumChatFormatting.func_110646_a(l));
        }
        bedsNow = BedStatus.read(plain);
        // The slot is the bed header's width with a floor of 10, plus the 5-px lead that drawBed
        // skips. A header 20 wide gives 25; any header 10 or narrower gives 15.
        bedW = Math.max(10, CleanFont.of("tab").func_78256_a(bedTitle())) + 5;
    }

    private static String bedTitle() {
        return I18n.t("tab.bed_header");
    }

    /** The bed state of this row's team, matched by colour family, or null. */
    private BedStatus.Team bedOf(TabRow row) {
        // Only the first team in the same family is used, and the result is null when no beds were
        // read.
        char mine = family(row.teamColor);
        for (BedStatus.Team t : bedsNow) {
            if (family(t.color) == mine) return t;
        }
        return null;
    }

    /** Folds dark colour codes onto their light counterparts. */
    static char family(char code) {
        // Lower-cased first, so 'C' and 'c' fold alike. '4' and 'c' both give 'c'. Codes without a
        // dark pair, such as '0', '7' and 'f', are returned as they are.
        switch (Character.toLowerCase(code)) {
            case '1':
                return '9';
            case '2':
                return 'a';
            case '3':
                return 'b';
            case '4':
                return 'c';
            case '5':
                return 'd';
            case '6':
                return 'e';
            case '8':
                return '7';
            default:
                return Character.toLowerCase(code);
        }
    }

    private void drawBed(FontRenderer font, BedStatus.Team t, int slotX, int y, boolean shadow) {
        String mark = t.state == BedStatus.State.BED ? "\u00a7a\u2714"
                : t.state == BedStatus.State.NO_BED ? "\u00a7c\u2718" : "\u00a78-";
        int w = font.func_78256_a(mark);
        // The mark is centred in the slot after its 5-px lead. With bedW 25 and a mark 6 wide, it
        // starts at slotX + 5 + 7.
        int room = bedW - 5;
        Draw.text(font, mark, slotX + 5 + (room - w) / 2, y, -1, shadow);
    }

    void watchLunar(boolean on) {
        this.watchLunar = on;
    }

    private boolean lunarIcon(TabRow row, boolean live) {
        return live && watchLunar && LunarIcons.has(row.uuid);
    }

    /** Live rows only - never the preview's samples. */
    private boolean devRow(TabRow row, boolean live) {
        // Preview rows never get the DEV mark, since their badges are not real.
        return live && "DEV".equals(flags.badge(row.uuid));
    }

    /**
     * Is this row the player wearing the logo next to their name? Live it
     * is a connected LookOut user; in the config preview only the viewer's own row.
     */
    private boolean marked(TabRow row, boolean live) {
        if (!config.userMarks) return false;
        // In the preview only the viewer's own row is marked; live, no row is marked until a users
        // source is attached.
        if (!live) return row.self;
        return users != null && users.isUser(row.uuid);
    }

    /**
     * The LookOut mark, scaled down beside a name; {@code dev} draws the
     * developer mark instead of the logo.
     */
    static void drawMark(int x, int y, boolean dev) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y - 0.5F, 0F);
        // Scaled by 4 / 7.5, about 0.53, around the translated origin, so the mark is drawn at
        // 0,0.
        GlStateManager.func_179152_a(4F / 7.5F, 4F / 7.5F, 1F);
        if (dev) Logo.drawDevMark(0, 0, 1, 255);
        else Logo.drawMark(0, 0, 1);
        GlStateManager.func_179121_F();
    }

    /** RBW stats source; null until attached. */
    private RbwRepository rbw;

    void useRbw(RbwRepository repo) {
        this.rbw = repo;
    }

    /**
     * Asks RBW stats for the lobby's non-nicked names when an RBW column is
     * shown: always on Ranked, elsewhere only in lobbies of at most 8 players
     * and 2 teams.
     */
    void requestRbw() {
        // Nothing is requested without a source, without the remote "rbw" flag, or when no column
        // name starts with "RBW".
        if (rbw == null || !flags.allowed("rbw")) return;
        boolean wanted = false;
        for (Column c : columns()) {
            if (c.name().startsWith("RBW")) {
                wanted = true;
            }
        }
        if (!wanted) return;

        List<LobbyPlayer> players = lobby.players();
        Set<Character> teams = new HashSet<>();
        List<String> names = new ArrayList<>();
        for (LobbyPlayer p : players) {
            teams.add(p.teamColor);
            // Only NICKED names are left out; UNKNOWN ones are still asked for.
            if (nickVerdict(p)
                    != NickDetector.Verdict.NICKED) {
                names.add(p.name);
            }
        }

        boolean rankedServer = mode() == GameMode.RANKED;

        if (players.isEmpty()) return;
        // Outside Ranked, only lobbies of at most 8 players in at most 2 distinct team colours are
        // asked for. An empty lobby is never asked.
        if (!rankedServer && (players.size() > 8 || teams.size() > 2)) return;

        rbw.request(names);
    }

    boolean shouldReplace() {
        // Replacement needs a known lobby mode, so outside a recognised game the vanilla list
        // stays.
        return config.tabEnabled && lobby.mode() != null && flags.allowed("stats_tab");
    }

    /** Used when the config leaves the open/close animation unset. */
    private boolean animateByDefault;

    void animateByDefault(boolean on) {
        this.animateByDefault = on;
    }

    /** Opening animation length. */
    private static final long REVEAL_MS = 220;
    private long openedAt;
    private long lastDrawnAt;
    private int[] lastBounds;
    static volatile boolean captureNextOpen;
    static volatile String captureResult;

    void draw(ScaledResolution res) {
        long now = System.currentTimeMillis();
        // One-shot: the flag is cleared before saving, so each request takes a single capture,
        // made before this frame draws.
        if (captureNextOpen) {
            captureNextOpen = false;
            captureResult = TabCapture.save(res);
        }
        // Scan for Lunar icons, then unbind the texture and reset the colour
        // before our own draws.
        if (watchLunar) {
            LunarIcons.maybeScan(res);
            GlStateManager.func_179144_i(0);
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        }

        // Rebuilt on a timer rather than every frame.
        if (rows == null || now - rowsBuiltAt > ROWS_TTL_MS) {
            // Party rows are left out of the model when partyRows is "HIDE".
            rows = model().rows(lobby.players(), columns(), config.sort,
                    lookup(), "HIDE".equals(config.partyRows), mode());
            rowsBuiltAt = now;
        }

        // An explicit setting wins; only a null one falls back to the default.
        boolean animate = config.tabAnimation != null ? config.tabAnimation
                : animateByDefault;
        boolean held = tabHeld.getAsBoolean();
        float p;
        if (held) {
            // A new hold restarts the opening, resuming from wherever an
            // interrupted close had got to.
            if (closingSince != 0L || now - lastDrawnAt > 150) {
                // Backdates the opening by the part already shown when a close was cut short. From
                // closingFrom 0.5, openedAt = now - 110 ms, so t resumes at 0.5 instead of 0.
                openedAt = now - (closingSince != 0L ? Math.round(REVEAL_MS * closingFrom) : 0);
            }
            closingSince = 0;

            float t = animate ? Math.min(1f, (now - openedAt) / (float) REVEAL_MS) : 1f;
            // ease-out: quick at first, settling
            p = 1f - (1f - t) * (1f - t) * (1f - t);
            shownFraction = p;
        } else {
            // Released: shrink away from the fraction shown when the close began.
            if (closingSince == 0L) {
                closingSince = now;
                closingFrom = shownFraction;
            }
            p = animate ? closingFraction(now) : 0f;
            if (p <= 0f) {
                // Zeroing lastDrawnAt stops frame() from calling draw again until Tab is held.
                // Zeroing closingSince lets the next release start a new close.
                lastDrawnAt = 0;
                closingSince = 0;
                // Nothing is drawn once the close has shrunk to zero.
                return;
            }
        }

        lastDrawnAt = now;

        // Save an outer scissor so it can be restored afterwards.
        boolean outer = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        IntBuffer box = null;
        if (outer) {
            // LWJGL's glGetInteger expects room for 16 values, even though the scissor box only
            // fills the first 4.
            box = BufferUtils.createIntBuffer(16);
            GL11.glGetInteger(GL11.GL_SCISSOR_BOX, box);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }

        // The scissor works in framebuffer pixels, so scale by the GUI factor.
        boolean clip = p < 1f && lastBounds != null;
        if (clip) {
            Minecraft mc = Minecraft.func_71410_x();
            int sf = res.func_78325_e();
            int top = lastBounds[1] - 2;
            // Visible height grows with p from the last frame's panel height plus 2 above and 2
            // below. For a 200-high panel at p = 0.5 this is 102.
            int visible = Math.max(0, Math.round((lastBounds[3] + 4) * p));
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // glScissor counts y upward from the bottom edge, so the box's lower edge is
            // mc.field_71440_d minus (top + visible) scaled by sf, clamped at 0. Width spans the
            // whole of mc.field_71443_c.
            GL11.glScissor(0,
                    Math.max(0, mc.field_71440_d - (top + visible) * sf),
                    mc.field_71443_c, visible * sf);
        }

        // The finally block restores scissor state even if render throws, so later GUI drawing is
        // not clipped to our box.
        try {
            lastBounds = render(res, rows, true);
        } finally {
            if (clip) GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (outer) {
                // Restore the outer scissor rectangle too, not just the switch.
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GL11.glScissor(box.get(0), box.get(1),
                        box.get(2), box.get(3));
            }
        }
    }

    /** Whether Tab is held. */
    private BooleanSupplier tabHeld = () -> true;

    void useTabHeld(BooleanSupplier held) {
        this.tabHeld = held;
    }

    /** Closing animation state: when the close began and the fraction it started from. */
    private long closingSince;
    private float closingFrom = 1f;
    private float shownFraction = 1f;
    private static final long CLOSE_MS = 160;

    /** Fraction still shown while closing, eased from {@link #closingFrom} down to 0. */
    private float closingFraction(long now) {
        float t = Math.min(1f, (now - closingSince) / (float) CLOSE_MS);
        float eased = t * t; // ease-in: the close accelerates away
        // Quadratic ease-in: halfway through (t = 0.5), eased = 0.25, so from closingFrom 1 the
        // fraction is 0.75. After CLOSE_MS it reaches 0.
        return closingFrom * (1f - eased);
    }

    /** Draws the list while Tab is held or a close is still running. */
    void frame(ScaledResolution res) {
        if (!shouldReplace()) {
            // Reset so the next time the list is replaced it opens afresh.
            lastDrawnAt = 0;
            closingSince = 0;
            return;
        }
        // Keeps drawing after release while lastDrawnAt is set, so the close animation can finish.
        if (tabHeld.getAsBoolean() || lastDrawnAt != 0) draw(res);
    }

    /** Rows are cached briefly; clear when settings change. */
    void invalidate() {
        rows = null;
    }

    /** Draws the preview and returns its pixel bounds. */
    int[] drawPreview(ScaledResolution res) {

        List<Column> cols = cards() ? CARD_COLUMNS : config.columnsFor(previewMode);
        return render(res, SamplePreview.rows(config, model(), cols,
                config.sort, "HIDE".equals(config.partyRows), previewMode), false, cols);
    }

    private TabModel model() {
        return new TabModel(config.scorer(), config.tabRanks);
    }

    private static final List<Column> CARD_COLUMNS =
            Arrays.asList(Column.STAR, Column.NAME, Column.FKDR, Column.TAGS);
    private static final int CARD_GAP = 6;
    /** Most cards on one line. */
    private static final int CARDS_PER_LINE = 4;

    /** Mode the preview shows, chosen on the config page. */
    private GameMode previewMode = GameMode.BEDWARS;

    void setPreviewMode(GameMode mode) {
        previewMode = mode;
        // Cached rows were built for the previous mode.
        invalidate();
    }

    /** The lobby's mode in-game, else the preview's. */
    private GameMode mode() {
        GameMode playing = lobby.mode();

        return playing != null ? playing : previewMode;
    }

    private List<Column> columns() {
        if (cards()) return CARD_COLUMNS;
        List<Column> cols = config.columnsFor(mode());
        // In Ranked, only columns marked ranked() are kept, in their configured order.
        if (mode() != GameMode.RANKED) return cols;
        List<Column> ranked = new ArrayList<>();
        for (Column c : cols) {
            if (c.ranked()) ranked.add(c);
        }

        return ranked;
    }

    /**
     * The table as data: columns, style, the server's header and footer lines
     * and the rows, built fresh on each call.
     */
    JsonObject liveTable() {
        // Same Ranked filter as columns(), but without the card layout, so this data always
        // carries table columns.
        List<Column> cols = config.columnsFor(mode());
        if (mode() == GameMode.RANKED) {
            List<Column> ranked = new ArrayList<>();
            for (Column c : cols) if (c.ranked()) ranked.add(c);
            cols = ranked;
        }
        List<String> plain = new ArrayList<>();
        for (String l : lobby.sidebar()) plain.add(EnumChatFormatting.func_110646_a(l));
        List<BedStatus.Team> beds = config.tabBeds
                ? BedStatus.read(plain)
                : Collections.<BedStatus.Team>emptyList();

        JsonObject out = new JsonObject();

        JsonArray head = new JsonArray();
        for (Column c : cols) {
            JsonObject h = new JsonObject();
            h.addProperty("key", c.name());
            h.addProperty("title", c.title());
            h.addProperty("right", c.rightAligned);
            head.add(h);
        }
        out.add("columns", head);

        // Whether the sidebar shows bed states.
        out.addProperty("beds", !beds.isEmpty());

        JsonObject style = new JsonObject();
        style.addProperty("bg", Draw.tinted(config.theme().tint, config.tabOpacity));
        style.addProperty("header", config.theme().header);
        style.addProperty("radius", config.cornerRadius);
        style.addProperty("stripes", config.rowStripes);
        style.addProperty("shadow", config.textShadow);
        style.addProperty("heads", config.showHeads);
        style.addProperty("bedsBefore", "BEFORE".equals(config.tabBedsPos));
        style.addProperty("bedTitle", bedTitle());
        out.add("style", style);

        // The server's own header and footer lines, read from the tab list.
        JsonArray topLines = new JsonArray();
        JsonArray bottomLines = new JsonArray();
        if (config.tabHeader) for (String l : serverLines(true, true)) topLines.add(new JsonPrimitive(l));
        if (config.tabFooter) for (String l : serverLines(false, true)) bottomLines.add(new JsonPrimitive(l));
        out.add("top", topLines);
        out.add("bottom", bottomLines);

        JsonArray body = new JsonArray();
        for (TabRow row : model().rows(
                lobby.players(), cols, config.sort, lookup(),
                "HIDE".equals(config.partyRows), mode())) {
            JsonObject r = new JsonObject();
            // UUID with hyphens removed; "" for a row without one.
            r.addProperty("uuid", row.uuid == null ? "" : row.uuid.toString().replace("-", ""));
            r.addProperty("self", row.self);
            // '\0' means no team and is sent as "".
            r.addProperty("team", row.teamColor == '\0' ? "" : String.valueOf(row.teamColor));

            if (!beds.isEmpty()) {
                char mine = family(row.teamColor);
                for (BedStatus.Team t : beds) {
                    if (family(t.color) == mine) r.addProperty("bed", t.state.name());
                }
            }

            JsonArray cells = new JsonArray();
            for (Column c : cols) {
                String text = cellText(row, c, true);
                // The name's decoration is sent apart from the name.
                if (c == Column.NAME) {
                    String[] split = RankOrder
                            .splitDecoration(text);
                    if (!split[0].isEmpty()) r.addProperty("deco", split[0]);
                    text = split[1];
                }
                cells.add(new JsonPrimitive(text));
            }
            r.add("cells", cells);

            int band = config.highlightFor(row.self, row.partyMember, row.inParty);
            // A band of 0 means no highlight and is left out.
            if (band != 0) r.addProperty("band", band);
            if (row.spectator) r.addProperty("spectator", true);
            body.add(r);
        }
        out.add("rows", body);
        return out;
    }

    private boolean cards() {
        return "CARDS".equals(config.tabLayout);
    }

    private int[] render(ScaledResolution res, List<TabRow> rows, boolean live) {
        return render(res, rows, live, columns());
    }

    private int[] render(ScaledResolution res, List<TabRow> rows, boolean live, List<Column> columns) {
        if (cards()) return renderCards(res, rows, live);

        FontRenderer font = CleanFont.of("tab");
        boolean heads = config.showHeads;
        boolean shadow = config.textShadow;
        readBeds(live);

        // The name column's two slots, measured over all rows: icons first,
        // then the decoration.
        int iconSlot = 0;
        int decoSlot = 0;
        for (TabRow row : rows) {
            // Maximum over all rows, so every name starts at the same x. A Lunar icon plus the DEV
            // mark reserves 11 + 12 = 23.
            iconSlot = Math.max(iconSlot,
                    (live && oneClientBadge(row)
                            ? PolyPlusLink.advance() : 0)
                    + (lunarIcon(row, live) ? 11 : 0)
                    // The DEV mark takes one pixel more than the user mark.
                    + (devRow(row, live) ? 12
                            : marked(row, live) ? 11 : 0));
            String deco = RankOrder.splitDecoration(
                    cellText(row, Column.NAME, live))[0];
            // The widest decoration plus a 3-px gap. Decorations are drawn right-aligned in this
            // slot.
            if (!deco.isEmpty()) decoSlot = Math.max(
                    decoSlot, font.func_78256_a(deco) + 3);
        }

        int[] widths = new int[columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            Column col = columns.get(c);
            // The name column reserves a bed slot when beds are shown.
            int w = font.func_78256_a(col.title())
                    + (col == Column.NAME && !bedsNow.isEmpty() ? bedW : 0);

            for (TabRow row : rows) {
                // The name column holds the name without its decoration, plus the shared icon and
                // decoration slots. A bed slot is added when this row's team has a bed or beds
                // lead the name. Another 10 is added for a head and its gap.
                w = Math.max(w, font.func_78256_a(col == Column.NAME
                        ? RankOrder.splitDecoration(cellText(row, col, live))[1]
                        : cellText(row, col, live)) + (col == Column.NAME ? iconSlot + decoSlot : 0)
                        + (col == Column.NAME && (bedOf(row) != null
                        || (!bedsNow.isEmpty() && "BEFORE".equals(config.tabBedsPos))) ? bedW : 0)
                        + (col == Column.NAME && heads ? HEAD + ICON_GAP : 0));
            }
            widths[c] = w;
        }

        // Only n - 1 gaps between n columns: 5 columns add 40.
        int tableWidth = (columns.size() - 1) * CELL_GAP;

        for (int w : widths) {
            tableWidth += w;
        }

        String summary = threatLine(live) ? summaryText(live, rows) : "";
        List<String> partyLines = live ? partyLines() : Collections.emptyList();
        List<String> top = new ArrayList<>();
        List<String> bottom = new ArrayList<>();
        if (config.tabHeader) top.addAll(serverLines(true, live));
        if (config.tabFooter) bottom.addAll(serverLines(false, live));

        // Timers go in the header or the footer, as configured.
        if (timers != null && "HEADER".equals(config.timersPlace)) top.addAll(live ? timers.lines() : timers.demoLines());
        if (timers != null && "FOOTER".equals(config.timersPlace)) bottom.addAll(live ? timers.lines() : timers.demoLines());

        int partyWidth = 0;
        for (String line : partyLines) partyWidth = Math.max(partyWidth, font.func_78256_a(line));
        for (String line : top) partyWidth = Math.max(partyWidth, font.func_78256_a(line));
        for (String line : bottom) partyWidth = Math.max(partyWidth, font.func_78256_a(line));
        int topH = top.isEmpty() ? 0 : top.size() * ROW_HEIGHT + 3;
        int headerY = topH + (threatLine(live) ? ROW_HEIGHT + 6 : PAD_Y);
        int fixedH = headerY + ROW_HEIGHT + PAD_Y + 2
                + (partyLines.isEmpty() ? 0 : 4 + ROW_HEIGHT * partyLines.size())
                + (bottom.isEmpty() ? 0 : 3 + bottom.size() * ROW_HEIGHT);

        // Configured scale, and the height left below tabY in unscaled units.
        float scale = config.tabScale / 100f;
        // Room is divided by the scale so it compares with unscaled heights. With height 480, tabY
        // 20 and scale 0.8: (480 - 24) / 0.8 = 570.
        float roomH = (res.func_78328_b() - config.tabY - 4) / scale;

        // Up to 4 side-by-side player groups when the rows can't fit the screen.
        int groups = 1;
        int perGroup = rows.size();

        // With fixedH 50, roomH 250 and 40 rows, fit = 20, groups = 2 and perGroup = 20. Groups
        // stop at 4, and a single row never splits.
        if (fixedH + ROW_HEIGHT * rows.size() > roomH && rows.size() > 1) {
            int fit = Math.max(1, (int) ((roomH - fixedH) / ROW_HEIGHT));
            groups = Math.max(1, Math.min(4, (rows.size() + fit - 1) / fit));
            perGroup = (rows.size() + groups - 1) / groups;
        }

        int bodyWidth = tableWidth * groups + (GROUP_GAP * (groups - 1));
        int panelWidth = Math.max(Math.max(bodyWidth, partyWidth), font.func_78256_a(summary)) + PAD_X * 2;
        int panelHeight = fixedH + ROW_HEIGHT * perGroup;

        // Live, shrink to fit the screen, but not below 0.35.
        float fitScale = Math.min((float) (res.func_78326_a() - 8) / panelWidth,
                (float) (res.func_78328_b() - config.tabY - 4) / panelHeight);

        // Only the live list shrinks, and only below the configured scale, never under 0.35. The
        // preview keeps the configured scale.
        if (live && fitScale < scale) scale = Math.max(0.35F, fitScale);

        float left0 = (res.func_78326_a() - panelWidth * scale) / 2F;

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left0, config.tabY, 0F);
        GlStateManager.func_179152_a(scale, scale, 1F);

        Draw.roundedRect(0, 0, panelWidth, panelHeight, config.cornerRadius,
                Draw.tinted(config.theme().tint, config.tabOpacity));

        for (int i = 0; i < top.size(); i++) {
            Draw.text(font, top.get(i), (panelWidth - font.func_78256_a(top.get(i))) / 2, PAD_Y + i * ROW_HEIGHT, 0xFFFFFFFF, shadow);
        }

        if (threatLine(live)) {
            Draw.text(font, summary, (panelWidth - font.func_78256_a(summary)) / 2, PAD_Y + topH, 0xFFFFFFFF, shadow);
        }

        int bodyLeft = (panelWidth - bodyWidth) / 2;
        for (int g = 0; g < groups; g++) {
            int x = bodyLeft + g * (tableWidth + GROUP_GAP);

            for (int c = 0; c < columns.size(); c++) {
                Column col = columns.get(c);
                int textX = col.rightAligned ? x + widths[c] - font.func_78256_a(col.title()) : x;

                if (col == Column.NAME && !bedsNow.isEmpty()) {
                    // Bed header over its slot, after the name or before it.
                    int headW = font.func_78256_a(bedTitle());
                    boolean before = "BEFORE".equals(config.tabBedsPos);
                    // With beds BEFORE, the slot starts 5 to the left, so drawBed's 5-px lead
                    // lands on the column's left edge.
                    int slotX = before ? x - 5 : x + widths[c] - bedW;
                    Draw.text(font, bedTitle(), slotX + 5 + (bedW - 5 - headW) / 2, headerY, 0xFF000000 | config.theme().header, shadow);

                    if (before) textX = slotX + bedW - 3;
                }

                Draw.text(font, col.title(), textX, headerY, 0xFF000000 | config.theme().header, shadow);
                x += widths[c] + CELL_GAP;
            }

            // A one-pixel divider 7 to the left of every group after the first, halfway into the
            // 14-px GROUP_GAP.
            if (g > 0) Gui.func_73734_a(bodyLeft + g * (tableWidth + GROUP_GAP) - 7, headerY, bodyLeft + g * (tableWidth + GROUP_GAP) - 7 + 1, headerY + ROW_HEIGHT * (perGroup + 1), 0x30FFFFFF);
        }

        int rowsTop = headerY + ROW_HEIGHT + 2;
        for (int r = 0; r < rows.size(); r++) {
            TabRow row = rows.get(r);
            int g = r / perGroup;
            int left = bodyLeft + g * (tableWidth + GROUP_GAP);
            int y = rowsTop + (r % perGroup) * ROW_HEIGHT;

            // Zebra stripes (config) on every other row of a group.
            if (config.rowStripes && (r % perGroup) % 2 == 1) {
                Gui.func_73734_a(left - 3, y - 1, left + tableWidth + 3, y + ROW_HEIGHT - 1, ROW_STRIPE);
            }

            // Highlight band, then the party marker.
            int band = config.highlightFor(row.self, row.partyMember, row.inParty);
            if (band != 0) Draw.roundedRect(left - 3, y - 1, left + tableWidth + 3, y + ROW_HEIGHT - 1, 2, band);

            if (row.inParty && "HIGHLIGHT".equals(config.partyRows)) {
                Gui.func_73734_a(left - 5, y - 1, left - 3, y + ROW_HEIGHT - 1, Draw.ACCENT);
            }

            int x = left;

            // A spectator keeps its name and loses its stats; a label is drawn
            // over the skipped cells.
            int statsFrom = -1;
            for (int c = 0; c < columns.size(); c++) {
                Column col = columns.get(c);
                // Skipped cells still advance x so later columns stay aligned. statsFrom keeps
                // where the first skipped cell began.
                if (row.spectator && col != Column.NAME) {
                    if (statsFrom < 0) statsFrom = x;
                    x += widths[c] + CELL_GAP;
                    continue;
                }
                String text = cellText(row, col, live);
                int textX = x;

                if (col.rightAligned && col != Column.NAME) {
                    textX = x + widths[c] - font.func_78256_a(text);
                }

                BedStatus.Team bed = col == Column.NAME ? bedOf(row) : null;
                boolean bedFirst = col == Column.NAME && !bedsNow.isEmpty()
                        && "BEFORE".equals(config.tabBedsPos);

                // With beds BEFORE, the bed mark leads the name.
                if (bedFirst) {
                    if (bed != null) drawBed(font, bed, textX - 5, y, shadow);
                    textX += bedW - 3;
                }

                // Icons first, then the decoration right-aligned in its slot,
                // then the head and the name.
                if (col == Column.NAME) {
                    int iconX = textX;
                    if (live && oneClientBadge(row)) {
                        PolyPlusLink.draw(iconX, y);
                        iconX += PolyPlusLink.advance();
                    }
                    if (lunarIcon(row, live)) {
                        LunarIcons.draw(iconX, y);
                        iconX += 11;
                    }
                    boolean dev = devRow(row, live);
                    if (dev || marked(row, live)) {
                        // The DEV mark shifts one pixel right, matching the extra pixel reserved
                        // for it in iconSlot.
                        drawMark(iconX + (dev ? 1 : 0), y, dev);
                    }
                    textX += iconSlot;
                    String[] split = RankOrder.splitDecoration(text);
                    if (!split[0].isEmpty()) {
                        // Right-aligned in the decoration slot, 3 px short of its end.
                        Draw.text(font, split[0], textX + decoSlot
                                - 3 - font.func_78256_a(split[0]), y, 0xFFFFFFFF, shadow);
                    }
                    textX += decoSlot;
                    if (heads) {
                        // The preview has no tab entries, so it uses the default skin.
                        drawHead(live ? skinOf(row.uuid) : DefaultPlayerSkin.func_177335_a(), textX, y);
                        textX += 10;
                    }
                    text = split[1];
                }

                Draw.text(font, text, textX, y, 0xFFFFFFFF, shadow);

                if (bed != null && !bedFirst) {
                    drawBed(font, bed, x + widths[c] - bedW, y, shadow);
                }

                x += widths[c] + CELL_GAP;
            }
            if (row.spectator) {
                String label = "\u00A78\u00A7l" + I18n.t("tab.spectating");
                int labelX = left + (tableWidth - font.func_78256_a(label)) / 2;
                // The label is centred over the table but pushed right so it never starts before
                // the first stats cell.
                if (statsFrom > 0 && labelX < statsFrom) labelX = statsFrom;
                Draw.text(font, label, labelX, y, 0xFFFFFFFF, shadow);
            }
        }

        if (!bottom.isEmpty()) {
            int by = panelHeight - PAD_Y - bottom.size() * ROW_HEIGHT;
            for (String line : bottom) {
                Draw.text(font, line, (panelWidth - font.func_78256_a(line)) / 2, by, 0xFFFFFFFF, shadow);
                by += ROW_HEIGHT;
            }
        }

        if (!partyLines.isEmpty()) {
            // Party lines sit under the last line of the groups; perGroup is the tallest group.
            int y = rowsTop + perGroup * ROW_HEIGHT + 4;
            int lineLeft = (panelWidth - Math.max(bodyWidth, partyWidth)) / 2;

            for (String line : partyLines) {
                Draw.text(font, line, lineLeft, y, 0xFFFFFFFF, shadow);
                y += ROW_HEIGHT;
            }
        }

        GlStateManager.func_179121_F();

        // Screen bounds of the panel, used to clip the open/close animation.
        return new int[] { Math.round(left0), config.tabY,
                Math.round(panelWidth * scale), Math.round(panelHeight * scale) };
    }

    /** Party members' stats by name, and when each was last asked for. */
    private final Map<String, PlayerResult> partyResults = new ConcurrentHashMap<>();
    private final Map<String, Long> partyAskedAt = new ConcurrentHashMap<>();
    /** A member's stats are asked for again after this long. */
    private static final long PARTY_AGAIN_MS = 5L * 60 * 1000;

    private TimersHud timers;

    private List<String> partyLines() {
        if (!config.partyStats || !party.inParty()) return Collections.emptyList();

        String self = lobby.selfName();
        Set<String> inGame = new HashSet<>();
        for (LobbyPlayer p : lobby.players()) inGame.add(p.name.toLowerCase(Locale.ROOT));

        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String member : party.members()) {
            // Self and members already in the match are skipped before the 4-line cap is checked,
            // so they never take a line.
            if (member.equalsIgnoreCase(self) || inGame.contains(member.toLowerCase(Locale.ROOT))) continue;
            if (out.size() >= 4) break;

            // Members in the match already have rows; the rest are looked up by name.
            Long asked = partyAskedAt.get(member);
            if (asked == null || now - asked > PARTY_AGAIN_MS) {
                // The ask time is stored before the lookup, so later frames don't ask again within
                // PARTY_AGAIN_MS.
                partyAskedAt.put(member, now);
                stats.lookupName(member, (n, uuid, result, exists) -> {
                    // A member's line shows only the name until the callback has stored a result.
                    if (result != null) partyResults.put(member, result);
                });
            }

            PlayerResult r = partyResults.get(member);

            // Prefer the name as the stats have it.
            String name = r != null && r.isOk() && r.stats.name != null && !r.stats.name.isEmpty()
                    ? r.stats.name : member;

            String line = Accent.chat() + I18n.t("tab.party_member") + " \u00A7f" + name;
            if (r != null && r.isOk()) {
                // Locale.ROOT keeps '.' as the decimal mark whatever the system locale.
                line += " " + StatColors.star(r.stats.star) + " \u00A77FKDR \u00A7" + StatColors.fkdr(r.stats.fkdr)
                        + String.format(Locale.ROOT, "%.2f", r.stats.fkdr)
                        + " \u00A77WLR \u00A7" + StatColors.wlr(r.stats.wlr)
                        + String.format(Locale.ROOT, "%.2f", r.stats.wlr);
            }
            out.add(line);
        }
        return out;
    }

    /** Cards view: a card per team with a coloured bar, one line per player. */
    private int[] renderCards(ScaledResolution res, List<TabRow> rows, boolean live) {
        FontRenderer font = CleanFont.of("tab");
        boolean heads = config.showHeads;
        boolean shadow = config.textShadow;

        // Teams in the order their first row appears.
        Map<Character, List<TabRow>> teams = new LinkedHashMap<>();

        for (TabRow row : rows) {
            List<TabRow> team = teams.get(row.teamColor);
            if (team == null) {
                team = new ArrayList<>();
                teams.put(row.teamColor, team);
            }

            team.add(row);
        }

        int nameW = 0;
        int statsW = 0;

        for (TabRow row : rows) {
            nameW = Math.max(nameW, font.func_78256_a(row.cell(Column.NAME)) + (heads ? HEAD + ICON_GAP : 0));
            statsW = Math.max(statsW, font.func_78256_a(cardStats(row)));
        }

        // The name part, a 10-px gap, the stats part, and 4 px of padding on each side.
        int cardW = nameW + 10 + statsW + 8;

        float scale = config.tabScale / 100f;
        // Cards that fit across the screen in unscaled units, counting one gap per card after the
        // first. With width 427, scale 1 and cardW 120: (427 - 12 - 8 + 6) / 126 = 3.
        int fit = (int) ((res.func_78326_a() / scale - PAD_X * 2 - 8 + CARD_GAP) / (cardW + CARD_GAP));
        // At least 1 and at most 4 cards per line, never more than there are teams.
        int perLine = Math.max(1, Math.min(Math.min(CARDS_PER_LINE, teams.size()), fit));
        int maxPlayers = 0;

        for (List<TabRow> team : teams.values()) maxPlayers = Math.max(maxPlayers, team.size());

        // Every card is as tall as the largest team, so cards on a line line up.
        int cardH = 5 + maxPlayers * ROW_HEIGHT + 3;
        // Number of card lines, rounded up: 5 teams at 4 per line gives 2.
        int lines = (teams.size() + perLine - 1) / perLine;
        String summary = threatLine(live) ? summaryText(live, rows) : "";
        int gridW = perLine * cardW + (perLine - 1) * CARD_GAP;
        int panelWidth = Math.max(gridW, font.func_78256_a(summary)) + PAD_X * 2;
        int top = threatLine(live) ? PAD_Y + ROW_HEIGHT + 2 : PAD_Y;

        int panelHeight = top + lines * cardH + (lines - 1) * CARD_GAP + PAD_Y;
        float left0 = (res.func_78326_a() - panelWidth * scale) / 2F;

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(left0, config.tabY, 0F);
        GlStateManager.func_179152_a(scale, scale, 1F);
        Draw.roundedRect(0, 0, panelWidth, panelHeight, config.cornerRadius,
                Draw.tinted(config.theme().tint, config.tabOpacity));

        if (threatLine(live)) Draw.text(font, summary, (panelWidth - font.func_78256_a(summary)) / 2, PAD_Y, 0xFFFFFFFF, shadow);

        int startX = (panelWidth - gridW) / 2;
        int i = 0;
        for (Map.Entry<Character, List<TabRow>> team : teams.entrySet()) {
            int cx = startX + (i % perLine) * (cardW + CARD_GAP);
            int cy = top + (i / perLine) * (cardH + CARD_GAP);
            // Card corners are capped at 3, whatever the panel radius.
            Draw.roundedRect(cx, cy, cx + cardW, cy + cardH, Math.min(3, config.cornerRadius), 0x24FFFFFF);
            // A 2-px team bar along the card's top edge, with alpha forced opaque.
            Gui.func_73734_a(cx, cy, cx + cardW, cy + 2, 0xFF000000 | teamRgb(team.getKey()));
            int y = cy + 5;

            int rowIndex = 0;
            for (TabRow row : team.getValue()) {
                rowIndex++;
                int x = cx + 4;
                // rowIndex is 1-based here, so the second, fourth, and later even rows are
                // striped.
                if (config.rowStripes && rowIndex % 2 == 0) {
                    Gui.func_73734_a(cx + 1, y - 1, cx + cardW - 1, y + ROW_HEIGHT - 2, ROW_STRIPE);
                }

                // Same highlight as the table view.
                int band = config.highlightFor(row.self, row.partyMember, row.inParty);
                if (band != 0) Draw.roundedRect(cx + 1, y - 1, cx + cardW - 1, y + ROW_HEIGHT - 2, 2, band);

                // Party marker, as in the table view.
                if (row.inParty && "HIGHLIGHT".equals(config.partyRows)) {
                    Gui.func_73734_a(cx, y - 1, cx + 2, y + ROW_HEIGHT - 2, Draw.ACCENT);
                }

                if (heads) {
                    drawHead(live ? skinOf(row.uuid) : DefaultPlayerSkin.func_177335_a(), x, y);
                    x += 10;
                }

                Draw.text(font, row.cell(Column.NAME), x, y, 0xFFFFFFFF, shadow);

                String stats = cardStats(row);
                Draw.text(font, stats, cx + cardW - 4 - font.func_78256_a(stats), y, 0xFFFFFFFF, shadow);
                y += ROW_HEIGHT;
            }

            i++;
        }

        GlStateManager.func_179121_F();

        return new int[] { Math.round(left0), config.tabY,
                Math.round(panelWidth * scale), Math.round(panelHeight * scale) };
    }

    private static String cardStats(TabRow row) {
        String tags = row.cell(Column.TAGS);
        // Star, FKDR, then the tags if any.
        return row.cell(Column.STAR) + " " + row.cell(Column.FKDR)
                + (tags.isEmpty() ? "" : " " + tags);
    }

    /** Minecraft colour code -> RGB for card header bars. */
    private static int teamRgb(char code) {
        // Only lower-case codes match. Anything else falls back to gray 0xAAAAAA, the same as '7'.
        int i = "0123456789abcdef".indexOf(code);
        if (i < 0) return 0xAAAAAA;

        int[] rgb = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };

        return rgb[i];
    }

    /** Threat line when enabled outside Ranked; the Ranked notice always shows. */
    private boolean threatLine(boolean live) {
        // The Ranked notice takes the summary line even when showThreat is off.
        if (rankedSoon(live)) return true;

        return config.showThreat && (live ? mode() : previewMode) != GameMode.RANKED;
    }

    /** Ranked while not enabled remotely: a notice where the summary would be. */
    private boolean rankedSoon(boolean live) {
        // The preview asks about its own mode, live rows about the lobby's.
        return (live ? mode() : previewMode) == GameMode.RANKED
                && !flags.allowed("ranked_live");
    }

    private String summaryText(boolean live, List<TabRow> rows) {
        return rankedSoon(live)
                ? "\u00A7e" + I18n.t("ranked.soon_tab")
                : TabModel.summary(rows);
    }

    void useTimers(TimersHud hud) {
        this.timers = hud;
    }

    /**
     * The server's own header or footer, read from the tab list's private
     * fields. The second text field is taken as the header, the first as the
     * footer. Previews get sample lines.
     */
    private List<String> serverLines(boolean header, boolean live) {
        List<String> out = new ArrayList<>();

        if (!live) {
            if (previewMode == GameMode.RANKED) {
                if (header) {
                    out.add("\u00a7cRanked \u00a76Bedwars \u00a7fLobby");
                } else {
                    out.add("\u00a7fDiscord: \u00a76/discord   \u00a7fPlayers: \u00a7642   "
                            + "\u00a7fStore: \u00a76/store");
                    out.add("\u00a7ccompmc.net");
                }
                return out;
            }

            out.add(header ? "\u00a7bYou are playing on \u00a7e\u00a7lMC.HYPIXEL.NET"
                    : "\u00a7aRanks, Boosters & MORE! \u00a7c\u00a7lSTORE.HYPIXEL.NET");
            return out;
        }

        try {
            Object tabList = Minecraft.func_71410_x().field_71456_v.func_175181_h();
            List<IChatComponent> texts = new ArrayList<>();
            for (Field f : tabList.getClass().getDeclaredFields()) {
                if (IChatComponent.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    texts.add((IChatComponent) f.get(tabList));
                }
            }
            // With fewer than two text fields, neither header nor footer is known, so nothing is
            // returned.
            if (texts.size() < 2) return out;

            IChatComponent text = header ? texts.get(1) : texts.get(0);
            if (text == null) return out;

            for (String line : text.func_150254_d().split("\n")) {
                // Lines that are blank once formatting is stripped are dropped, and at most 4 are
                // kept.
                if (!ChatText.strip(line).trim().isEmpty()) out.add(line);
                if (out.size() >= 4) break; // at most 4 lines
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // best-effort: no lines
        }

        return out;
    }

    /** Raw text of the tab list's header and footer right now. */
    static List<String> tabTextNow() {
        List<String> out = new ArrayList<>();

        try {
            Object tabList = Minecraft.func_71410_x().field_71456_v.func_175181_h();
            for (Field f : tabList.getClass().getDeclaredFields()) {
                if (IChatComponent.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    IChatComponent text = (IChatComponent) f.get(tabList);
                    // Unlike serverLines, this keeps every field's lines, blank ones included, and
                    // skips only null fields.
                    if (text != null) Collections.addAll(out, text.func_150254_d().split("\n"));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // best-effort: whatever was read so far
        }

        return out;
    }

    /** The tab entry's skin if loaded, else one looked up by name; null if neither. */
    private ResourceLocation skinOf(UUID uuid) {
        NetworkPlayerInfo info = lobby.info(uuid);

        if (info != null && info.func_178856_e()) return info.func_178837_g();

        // No loaded skin on the tab entry: look it up by name.
        for (LobbyPlayer p : lobby.players()) {
            if (p.uuid.equals(uuid)) {
                return Skins.of(
                        p.name, uuid.version() == 4 ? uuid : null,
                        nickVerdict(p) == NickDetector.Verdict.NICKED);
            }
        }

        // Reached only when the UUID is not in the lobby. Gives the tab entry's skin even if not
        // loaded, or null without an entry.
        return info == null ? null : info.func_178837_g();
    }

    private static void drawHead(ResourceLocation skin, int x, int y) {
        if (skin == null) return;

        Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
        // Colour is reset to white so an earlier tint does not colour the face. Blending lets the
        // hat layer's transparent pixels show the face beneath.
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179147_l();

        // Face layer, then the hat layer, from the 64x64 skin sheet.
        Gui.func_152125_a(x, y - 1, 8F, 8F, 8, 8, 8, 8, 64F, 64F);
        Gui.func_152125_a(x, y - 1, 40F, 8F, 8, 8, 8, 8, 64F, 64F);
    }

    private TabModel.Lookup lookup() {
        // A fresh lookup on each call. Every method reads the current fields, so sources attached
        // later still apply.
        return new TabModel.Lookup() {

            @Override
            public PlayerResult result(UUID uuid) {
                return stats.result(uuid);
            }

            @Override
            public NickDetector.Verdict nick(LobbyPlayer player) {
                return nickVerdict(player);
            }

            @Override
            public int gamesToday(LobbyPlayer player) {
                return encounters.applyAsInt(player);
            }

            @Override
            public List<UrchinTag> urchinTags(LobbyPlayer player) {
                return TabOverlay.this.urchinTags(player);
            }

            @Override
            public PersonalTags.Tag personalTag(LobbyPlayer player) {
                return TabOverlay.this.personalTag(player);
            }

            @Override
            public boolean inParty(LobbyPlayer player) {
                return TabOverlay.this.party.contains(player.name);
            }

            @Override
            public String duelKind() {
                return TabOverlay.this.lobby.duelKind();
            }

            @Override
            public String badge(LobbyPlayer player) {
                return TabOverlay.this.flags.badge(player.uuid);
            }

            @Override
            public String verifiedCheat(LobbyPlayer player) {
                return TabOverlay.this.flags.verifiedCheat(player.name);
            }

            @Override
            public boolean hideStats(LobbyPlayer player) {
                // Stats are hidden for the viewer's own row in streamer mode, and for any player
                // the lobby reports as anonymous.
                return (player.self && config.streamerMode)
                        || lobby.anonymous(player.uuid);
            }

            @Override
            public RbwStats rbw(LobbyPlayer player) {
                // None are shown while the remote "rbw" switch is off.
                return TabOverlay.this.rbw == null || !flags.allowed("rbw") ? null : TabOverlay.this.rbw.get(player.name);
            }

            @Override
            public String flaggerLabel(LobbyPlayer player) {
                // No flagger label in the Ranked hub.
                String base = flagger == null || inRankedHub() ? ""
                        : flagger.label(player.uuid, player.name);
                String extra = tabExtra.apply(player);
                // Joined with one space when both are set: base "A" and extra "B" give "A B". If
                // either is empty, the other is used alone.
                return extra.isEmpty() ? base : base.isEmpty() ? extra : base + " " + extra;
            }
        };
    }

    // Extra label text appended to the flagger label.
    private Function<LobbyPlayer, String> tabExtra = p -> "";

    void useTabExtra(Function<LobbyPlayer, String> source) {
        this.tabExtra = source;
    }

    NickDetector.Verdict nickVerdict(LobbyPlayer player) {
        // With nick detection off remotely, every player is UNKNOWN, never NICKED.
        if (!flags.allowed("nick_detection")) return NickDetector.Verdict.UNKNOWN;

        // A replay's own nick verdict takes precedence over the local rule.
        Boolean replayNick = lobby.replayNicked(player);
        // A replay verdict overrides the local rule. A not-nicked replay answer counts as
        // NOT_NICKED only for version-4 UUIDs; otherwise it stays UNKNOWN.
        if (replayNick != null) {
            if (replayNick) return NickDetector.Verdict.NICKED;
            return player.uuid.version() == 4
                    ? NickDetector.Verdict.NOT_NICKED : NickDetector.Verdict.UNKNOWN;
        }

        PlayerResult r = stats.result(player.uuid);
        // Unavailable is "withhold the verdict" - missing is an answer.
        Boolean notFound = r == null || "unavailable".equals(r.status)
                ? null : r.isNotFound();

        return nicks.verdict(player.uuid, notFound, stats.mojang(player.name));
    }

    PersonalTags.Tag personalTag(LobbyPlayer player) {
        return personal.get(personalKey(player), player.name);
    }

    String personalKey(LobbyPlayer player) {
        // Nicked players are keyed by name, others by UUID.
        return nickVerdict(player) == NickDetector.Verdict.NICKED
                ? PersonalTags.nameKey(player.name) : player.uuid.toString();
    }

    void useUrchin(UrchinRepository repo) {
        this.urchin = repo;
    }

    /** Whether Urchin tags are still pending for any of these players. */
    boolean tagsPending(List<LobbyPlayer> players) {
        // With no Urchin source attached, nothing counts as pending.
        if (urchin == null) return false;

        List<String> ids = new ArrayList<>();
        for (LobbyPlayer p : players) ids.add(p.uuid.toString());
        return urchin.waitingFor(ids);
    }

    List<UrchinTag> urchinTags(LobbyPlayer player) {
        // Community tags follow the config switch and never show in Ranked.
        if (!config.urchinEnabled || mode() == GameMode.RANKED) return Collections.emptyList();
        // Precondition: useUrchin has been called; urchin is read here without a null check.
        return urchin.tags(player.uuid.toString());
    }

    /** Whether a game is in progress; true until a source is set. */
    private BooleanSupplier inGame = () -> true;

    void useInGame(BooleanSupplier inGame) {
        this.inGame = inGame;
    }

    /** The Ranked hub: Ranked mode, not a replay and not in a game. */
    private boolean inRankedHub() {
        // Needs Ranked mode, no replay, and no game in progress. With the default inGame source
        // this is always false.
        return mode() == GameMode.RANKED && !lobby.inReplay() && !inGame.getAsBoolean();
    }

    void usePersonalTags(PersonalTags p) {
        this.personal = p;
        // Cached rows hold the old tags, so they are dropped.
        invalidate();
    }

    /** Per-player games-today count. */
    void useEncounters(ToIntFunction<LobbyPlayer> f) {
        this.encounters = f;
    }

    private static final int ROW_STRIPE = 0x24FFFFFF;
    private static final int ROW_HEIGHT = 10;
    private static final int GROUP_GAP = 14;
    private static final int HEAD = 8;
    private static final int CELL_GAP = 10;
    private static final int PAD_X = 6;
    private static final int PAD_Y = 4;
    /** Row rebuild interval. */
    private static final long ROWS_TTL_MS = 250;
    private static final int MARK_W = 9;
}
