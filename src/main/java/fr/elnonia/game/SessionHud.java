package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.session.MonthlyStats;
import fr.elnonia.core.session.SessionTracker;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Renders the session block during a Bedwars game: the session summary,
 * optionally the monthly figures and the ping.
 *
 * <p>Position and scale are {@link LookoutConfig} values edited live from
 * {@link PlacementScreen}.</p>
 */
public final class SessionHud {

    /** Body inset of the rendered panel, in pixels at scale 1. */
    private static final int PAD = 4;

    /** Vertical advance between lines, in pixels at scale 1. */
    private static final int LINE = 10;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final Supplier<SessionTracker> session;
    private final BooleanSupplier ranked;
    private final RemoteFlags flags;
    private MonthlyStats monthly;

    SessionHud(LookoutConfig config, LobbyReader lobby, Supplier<SessionTracker> session, BooleanSupplier ranked,
            RemoteFlags flags) {
        this.config = config;
        this.lobby = lobby;
        this.session = session;
        this.ranked = ranked;
        this.flags = flags;
    }

    /**
     * Until useStarsGained is called, this yields 0, which hides the stars line.
     */
    private IntSupplier starsGained = () -> 0;

    void useStarsGained(IntSupplier s) {
        starsGained = s;
    }

    /** The stars line, or null when disabled or nothing was gained. */
    private String starsLine(int n) {
        // Zero or negative gains yield null, which compact() then drops.
        return config.sessionStars && n > 0 ? "§7" + I18n.t("session.stars") + " §6+" + n + "✫" : null;
    }

    void useMonthly(MonthlyStats monthly) {
        this.monthly = monthly;
    }

    /** Draws the HUD at its configured position, if enabled, in Bedwars and allowed remotely. */
    void draw() {
        // All three conditions must hold. The remote flag can switch the HUD off even when the
        // config enables it.
        if (!config.sessionHud || !lobby.inBedwars() || !flags.allowed("session_hud")) {
            return;
        }
        drawAt(config.hudX, config.hudY);
    }

    /**
     * Draws at an explicit origin — used by the layout editor to preview a
     * position without writing it to the config first.
     */
    public void drawAt(int x, int y) {
        FontRenderer font = CleanFont.of("session");
        String[] lines = lines();
        // hudScale is a percentage. For example, 150 → 1.5.
        float scale = config.hudScale / 100.0F;
        // The push/pop pair keeps the translate and scale from leaking into later rendering.
        // Translating before scaling keeps x,y unscaled, while the PAD and LINE offsets scale with
        // the panel.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0.0F);
        GlStateManager.func_179152_a(scale, scale, 1.0F);
        Draw.panel(baseWidth(font, lines), baseHeight(lines), config.hudCornerRadius, config.theme().tint,
                config.hudOpacity);
        for (int i = 0; i < lines.length; i++) {
            Draw.hud(font, lines[i], PAD, PAD + i * LINE, -1, config.textShadow);
        }
        GlStateManager.func_179121_F();
    }

    /** Scaled width in pixels, for the layout editor's grab box. */
    public int width() {
        // This must match drawAt's scaling. For example, base 120 at hudScale 150 → 180.
        return Math.round(baseWidth(CleanFont.of("session"), lines()) * config.hudScale / 100.0F);
    }

    /** Scaled height in pixels, for the layout editor's grab box. */
    public int height() {
        return Math.round(baseHeight(lines()) * config.hudScale / 100.0F);
    }

    /** The block's natural width at scale 1 (no scaling applied). */
    public int baseWidth() {
        return baseWidth(CleanFont.of("session"), lines());
    }

    /** Widest line — every line shares the left edge — plus both pads. */
    private static int baseWidth(FontRenderer font, String[] lines) {
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, font.func_78256_a(line));
        }
        return w + PAD * 2;
    }

    private static int baseHeight(String[] lines) {
        // For example, 4 lines → 40 + 8 - 2 = 46 pixels at scale 1.
        return lines.length * LINE + PAD * 2 - 2;
    }

    /** Inside the settings, placement and layout screens the HUD shows sample
     *  figures, so the layout can be judged without a live session. */
    private static boolean demo() {
        // DevCapture.ENABLED forces the sample figures whatever screen is open.
        GuiScreen s = Minecraft.func_71410_x().field_71462_r;
        return s instanceof SettingsScreen || s instanceof PlacementScreen || s instanceof EditLayoutScreen
                || DevCapture.ENABLED;
    }

    private String[] lines() {
        if (demo()) {
            return compact(new String[]{
                    "§" + titleCode() + "§l" + I18n.t("session.title") + " §8- §71h24",
                    "§7" + I18n.t("column.FKDR") + " §64.25 §8(§f17§8/§f4§8)",
                    "§7" + I18n.t("column.RBW_WLR") + " §a6§8/§c2 §7" + I18n.t("column.WS")
                            + " §f3 §8(" + I18n.t("session.best") + " §f5§8)",
                    "§7" + I18n.t("session.beds") + " §f9",
                    starsLine(2),
                    config.monthlyStats ? monthLine(2.84, 1.12) : null,
                    config.showPing && !config.pingPanel ? pingLine(42) : null
            });
        }
        // The snapshot is read once, so every line shows values from the same moment.
        SessionTracker.Snapshot s = session.get().snapshot();
        // The line order is fixed here. Hidden lines are null and are removed by compact().
        return compact(new String[]{
                "§" + titleCode() + "§l" + I18n.t("session.title")
                        + (ranked.getAsBoolean() ? " §7(Ranked)" : modeLabel.get() != null ? " §7(" + modeLabel.get() + ")" : "")
                        + " §8- §7" + minutes(s.playedMillis),
                "§7" + I18n.t("column.FKDR") + " §" + StatColors.fkdr(s.fkdr()) + String.format(Locale.ROOT, "%.2f", s.fkdr())
                        + " §8(§f" + s.finalKills + "§8/§f" + s.finalDeaths + "§8)",
                "§7" + I18n.t("column.RBW_WLR") + " §a" + s.wins + "§8/§c" + s.losses + " §7"
                        + I18n.t("column.WS") + " §f" + s.winstreak + (s.bestStreak > s.winstreak
                        ? " §8(" + I18n.t("session.best") + " §f" + s.bestStreak + "§8)" : ""),
                "§7" + I18n.t("session.beds") + " §f" + s.bedsBroken,
                starsLine(starsGained.getAsInt()),
                config.monthlyStats && monthly != null && monthly.hasGames() ? monthLine(monthly.fkdr(), monthly.wlr())
                        : null,
                config.showPing && !config.pingPanel && SelfPing.ms() > 0 ? pingLine(SelfPing.ms()) : null
        });
    }

    private static String pingLine(int ms) {
        return "§7" + I18n.t("column.PING") + " §" + StatColors.ping(ms) + ms + " ms";
    }

    /** A whole month line: FKDR and W/L both coloured. */
    private static String monthLine(double fkdr, double wlr) {
        return "§7" + I18n.t("session.month") + " §" + StatColors.fkdr(fkdr) + String.format(Locale.ROOT, "%.2f", fkdr)
                + " §8| §" + StatColors.wlr(wlr) + String.format(Locale.ROOT, "%.2f", wlr);
    }

    /** Drops the null (hidden) lines. */
    private static String[] compact(String[] lines) {
        List<String> out = new ArrayList<String>();
        for (String l : lines) if (l != null) out.add(l);
        return out.toArray(new String[0]);
    }

    /** Minutes, as hours and minutes once it passes an hour. */
    private static String minutes(long ms) {
        long m = ms / 60000;
        // For example, 84 minutes → "1h24" and 59 minutes → "59m". Seconds are truncated.
        return m >= 60 ? (m / 60) + "h" + String.format(Locale.ROOT, "%02d", m % 60) : m + "m";
    }

    /**
     * Null means no mode suffix in the title.
     */
    private Supplier<String> modeLabel = () -> null;

    /** The mode name shown in the title when not in Ranked. */
    void useModeLabel(Supplier<String> label) {
        modeLabel = label;
    }

    /** The HUD title colour: the glass theme has no own colour, so it follows
     *  the active accent. */
    private char titleCode() {
        Theme theme = config.theme();
        return theme == Theme.GLASS ? Accent.current().chatCode() : theme.titleCode;
    }
}
