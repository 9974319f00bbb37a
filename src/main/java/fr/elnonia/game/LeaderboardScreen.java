/*
 * Fetches a map from board key to rows once, at construction, then redraws everything each frame
 * inside a panel scaled by k: header and source label, the ranked/Hypixel selector, wrapping board
 * tabs, a clipped scrolling list and a pinned row for the local player. Each frame, drawing also
 * rebuilds two parallel lists of clickable rectangles and their actions. The click handler runs
 * the first rectangle that contains the mouse, so clicks only ever act on what the last frame
 * drew. Layout is in scaled units, and mouse positions are divided by k before any hit test.
 * Scroll is clamped while drawing, not where the wheel changes it.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The in-game leaderboard: the ranked or the Hypixel boards, one board at a
 * time picked from a row of tabs, with your own row pinned below the list.
 *
 * <p>Click a row to pull that player's profile card.
 */
final class LeaderboardScreen extends GuiScreen {

    /**
     * Board keys. The first entry of each array is the board a server switch lands on. Keys must
     * match the cases in boardTitle, valueText and selfRow, or they fall to the ELO defaults.
     */
    private static final String[] RANKED = {"elo", "wins", "mvps", "streak", "winLossRatio", "peakElo", "gamesPlayed", "losses"};
    private static final String[] HYPIXEL = {"hx_level", "hx_wins", "hx_finals", "hx_beds", "hx_kills"};

    /**
     * W is the panel width and ROW the height of one list row, both in scaled units; scrolling,
     * wheel steps and the scrollbar are all measured in ROW.
     */
    private static final int W = 320, ROW = 14;

    private final LookoutGame game;
    /**
     * Stays null until the leaderboards callback delivers. failed is set only when that callback
     * delivers null, which lets the list tell loading apart from failure.
     */
    private Map<String, List<LookoutApi.LbRow>> boards;
    private boolean failed;
    private boolean hypixel;
    private String board = "elo";
    private int scroll;

    /**
     * k is at most 1 and shrinks the whole panel on narrow screens; px, py and h place the panel
     * in scaled coordinates.
     */
    private float k = 1f;
    private int px, py, h;
    /**
     * Parallel lists: the rectangle at index i belongs to the action at index i.
     */
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    /** Opens on the Hypixel boards while playing a non-ranked mode, else on
        the ranked boards. */
    LeaderboardScreen(LookoutGame game) {
        this.game = game;
        this.hypixel = game.playingMode() != null && game.playingMode() != GameMode.RANKED;
        this.board = hypixel ? HYPIXEL[0] : RANKED[0];
        // The callback can land after construction; until it does, boards is null and the list
        // shows the loading text.
        game.leaderboards(lbs -> { boards = lbs; failed = lbs == null; });
    }

    @Override
    public void func_73866_w_() {
        // Example for a 250-wide screen: k = 242 / 320 ≈ 0.756, the scaled width is (int)(250 / k)
        // = 330, so px = (330 - 320) / 2 = 5.
        h = Math.min(340, field_146295_m - 10);
        k = Math.min(1f, (field_146294_l - 8) / (float) W);
        px = ((int) (field_146294_l / k) - W) / 2;
        py = Math.max(4, ((int) (field_146295_m / k) - h) / 2);
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the screen is open.
        return false; // the game keeps running behind it
    }

    /**
     * Registration order matters: a click runs the first registered rectangle that contains it.
     */
    private void area(int x, int y, int w, int hh, Runnable action) {
        areas.add(new int[] {x, y, w, hh});
        actions.add(action);
    }

    private static String boardTitle(String b) {
        switch (b) {
            case "elo":         return "ELO";
            case "wins":        return I18n.t("lb.wins");
            case "mvps":        return "MVPs";
            case "streak":      return I18n.t("column.RBW_WS");
            case "winLossRatio":return I18n.t("column.RBW_WLR");
            case "peakElo":     return I18n.t("card.peak");
            case "gamesPlayed": return I18n.t("lb.games");
            case "losses":      return I18n.t("card.losses");
            case "hx_level":    return I18n.t("column_label.STAR");
            case "hx_finals":   return I18n.t("column_label.FINALS");
            case "hx_wins":     return I18n.t("lb.wins");
            case "hx_beds":     return I18n.t("lb.beds");
            case "hx_kills":    return I18n.t("lb.kills");
            default:            return "ELO";
        }
    }

    // -- widgets --------------------------------------------------------------

    /** A pill tab: hover-tinted, accent-edged when current. */
    private int chip(String label, int x, int y, boolean on, int mouseX, int mouseY, Runnable action) {
        // Six units of padding on each side of the label, which is drawn at x + 6.
        int tw = CleanFont.get().func_78256_a(label) + 12;
        boolean hover = Draw.inside(mouseX, mouseY, x, y, tw, 14);
        int edge = on ? Draw.ACCENT : (hover ? 0xFF5A5A63 : 0xFF34343B);
        Draw.roundedRect(x, y, x + tw, y + 14, 7, edge);
        Draw.roundedRect(x + 1, y + 1, x + tw - 1, y + 13, 6, 0xFF151518);
        // Keeps the accent's RGB and forces alpha to 0x33, giving a faint accent fill over the
        // dark inner pill.
        if (on) Draw.roundedRect(x + 1, y + 1, x + tw - 1, y + 13, 6, 0x33000000 | (Draw.ACCENT & 0xFFFFFF));
        CleanFont.get().func_175065_a(label, x + 6, y + 3,
                on ? Draw.ACCENT : (hover ? 0xFFE4E4E7 : 0xFF8A8A93), false);
        area(x, y, tw, 14, action);
        // The caller adds this width, plus a gap, to place the next tab.
        return tw;
    }

    /** The server selector: a pill track with the current server highlighted. */
    private void servers(int x, int y, int w, int mouseX, int mouseY) {
        int h = 20;
        Draw.roundedRect(x, y, x + w, y + h, 5, 0xFF1E1E23);
        String[] labels = {I18n.t("lb.ranked"), I18n.t("lb.hypixel")};
        // Two equal segments inside a 2-unit inset. Any odd leftover unit stays unused on the
        // right.
        int half = (w - 4) / 2;
        for (int i = 0; i < 2; i++) {
            boolean toHypixel = (i == 1);
            int hx = x + 2 + i * half;
            boolean on = hypixel == toHypixel;
            boolean hover = Draw.inside(mouseX, mouseY, hx, y + 2, half, h - 4);
            if (on) Draw.roundedRect(hx, y + 2, hx + half, y + h - 2, 4, Draw.ACCENT);
            else if (hover) Draw.roundedRect(hx, y + 2, hx + half, y + h - 2, 4, 0xFF26262C);
            String label = "\u00a7l" + labels[i];
            Draw.fitted(CleanFont.get(), label, hx + 4, y + 6, half - 8, on ? Draw.ACCENT_INK : 0xFFE4E4E7, false, true);
            // toHypixel is a fresh local per iteration, so each segment's lambda switches to its
            // own server.
            area(hx, y + 2, half, h - 4, () -> pick(toHypixel));
        }
    }

    // -- frame ----------------------------------------------------------------

    /** Boards sourced from Lookout itself rather than the server; they get
        their own source label and a note above the list. */
    private boolean ownBoard() {
        // Only these two Hypixel keys count as Lookout's own boards; every other key shows the
        // server's source label.
        return "hx_beds".equals(board) || "hx_kills".equals(board);
    }

    /** Switch between the ranked and Hypixel boards, back on the first board
        at the top of the list. */
    private void pick(boolean toHypixel) {
        hypixel = toHypixel;
        board = toHypixel ? HYPIXEL[0] : RANKED[0];
        // Scroll goes back to the top because the new board's list has a different length.
        scroll = 0;
    }

    /** Open the full profile card for a row. */
    private void open(String name) {
        // Passes this screen along to the card. !hypixel is true exactly when the ranked boards
        // are showing.
        field_146297_k.func_147108_a(new ProfileCardScreen(game, name, this, !hypixel));
    }

    @Override
    public void func_73863_a(int realMouseX, int realMouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);
        // Mouse coordinates are converted into the same scaled space as the layout.
        int mouseX = (int) (realMouseX / k), mouseY = (int) (realMouseY / k);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(k, k, 1f);
        // Hit regions are cleared here and re-registered by the widgets drawn below.
        areas.clear();
        actions.clear();

        Draw.roundedRect(px, py, px + W, py + h, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + W, py + 3, 2, Draw.ACCENT);

        int x0 = px + 12, y = py + 10;
        CleanFont.get().func_175063_a("\u00a7l" + I18n.t("lb.title"), x0, y, 0xFFFFFFFF);
        String src = ownBoard() ? "\u00a78Lookout" : (hypixel ? "\u00a78hypixel.net" : "\u00a78compmc.net");
        CleanFont.get().func_175065_a(src,
                px + W - 12 - CleanFont.get().func_78256_a(src), y, 0xFFFFFFFF, false);
        y += 14;

        servers(x0, y, W - 24, mouseX, mouseY);
        y += 26;
        // Board tabs wrap onto further lines when they don't fit.
        int tx = x0;
        for (String b : (hypixel ? HYPIXEL : RANKED)) {
            int tw = CleanFont.get().func_78256_a(boardTitle(b)) + 12;
            if (tx + tw > px + W - 12) { tx = x0; y += 17; }
            // Each tab's lambda captures its own key b, and picking a tab also resets scroll.
            tx += chip(boardTitle(b), tx, y, b.equals(board), mouseX, mouseY, () -> { board = b; scroll = 0; }) + 4;
        }
        y += 20;

        if (ownBoard()) {
            CleanFont.get().func_175065_a("\u00a77" + I18n.t("lb.own_note"), x0, y - 3, 0xFFFFFFFF, false);
            y += 11;
        }

        // The scrolling list, or a status line when there is nothing to list.
        // Your own row is pinned below the list, outside the scroll region.
        int listTop = y;
        int footH = 20;
        // Whatever height is left below the tabs, minus the footer and a 10-unit bottom margin.
        int listH = py + h - 10 - footH - listTop;
        List<LookoutApi.LbRow> rows = boards == null ? null : boards.get(board);
        // While rankedSoon holds, the ranked side shows only the notice, even if rows have
        // arrived.
        boolean soon = !hypixel && game.rankedSoon();
        if (soon || boards == null || rows == null || rows.isEmpty()) {
            // Priority: the soon notice, then failure or loading while boards is null, then the
            // empty text for a missing or empty board.
            String text = soon ? I18n.t("ranked.soon") : (boards == null ? (failed ? I18n.t("cmd.sc_failed") : I18n.t("card.loading")) : I18n.t("lb.empty"));
            CleanFont.get().func_175065_a((soon ? "\u00a7e" : "\u00a77") + text, x0, y + 4, 0xFFFFFFFF, false);
        } else {
            // Example: 30 rows × 14 = 420 units in a 200-unit list gives maxScroll 220.
            int maxScroll = Math.max(0, rows.size() * ROW - listH);
            // The wheel handler subtracts with no bounds, so this is where scroll is kept within
            // 0..maxScroll.
            scroll = Math.max(0, Math.min(scroll, maxScroll));
            String self = game.selfName();

            // Pops the scale so the clip rectangle is set with the matrix unscaled, then pushes
            // the same scale again for the rows.
            GlStateManager.func_179121_F(); // the scissor works in real pixels
            clip(x0 - 2, listTop, W - 20, listH);
            GlStateManager.func_179094_E();
            GlStateManager.func_179152_a(k, k, 1f);
            int ry = listTop - scroll;
            boolean inList = mouseY >= listTop && mouseY <= listTop + listH;
            for (LookoutApi.LbRow r : rows) {
                // Only rows at least partly inside the list window are drawn and made clickable.
                if (ry + ROW >= listTop && ry <= listTop + listH) {
                    boolean you = self != null && self.equalsIgnoreCase(r.name);
                    row(r, x0, ry, you, inList && Draw.inside(mouseX, mouseY, x0 - 2, ry, W - 20, ROW));
                    // Rows register only while the mouse is inside the list's vertical span, so a
                    // row half-clipped at the edge cannot take clicks meant for the footer.
                    if (inList) area(x0 - 2, ry, W - 20, ROW, () -> open(r.name));
                }
                ry += ROW;
            }
            GL11.glDisable(GL11.GL_SCISSOR_TEST);

            if (maxScroll > 0) {
                // The thumb is proportional to the visible share, with a floor of 12. In the
                // example above, 200 × 200 / 420 gives 95.
                int barH = Math.max(12, listH * listH / (rows.size() * ROW));
                // Example: with scroll 110 of 220, the thumb sits halfway down the 105 units of
                // free track.
                int barY = listTop + (listH - barH) * scroll / maxScroll;
                Draw.roundedRect(px + W - 8, barY, px + W - 5, barY + barH, 1, 0xFF36363D);
            }

            // The pinned self row, when there is one to show.
            int fy = listTop + listH + 4;
            func_73734_a(x0 - 2, fy - 3, x0 + W - 22, fy - 2, 0xFF1E1E23);
            // The pinned row is drawn and registered after the list rows, but the inList guard
            // keeps list rows from claiming clicks down here.
            LookoutApi.LbRow mine = selfRow(rows, self);
            if (mine != null) {
                row(mine, x0, fy, true, Draw.inside(mouseX, mouseY, x0 - 2, fy, W - 20, ROW));
                area(x0 - 2, fy, W - 20, ROW, () -> open(mine.name));
            }
        }

        // Pops the scale pushed at the start of the frame. The list branch pushed its own matching
        // level in between.
        GlStateManager.func_179121_F();
        super.func_73863_a(realMouseX, realMouseY, partialTicks);
    }

    /**
     * Your own board row: the list's row when the list holds you, else one
     * built from the stats already known for you (position unknown except on
     * the elo board). Null when there are no stats for you.
     */
    private LookoutApi.LbRow selfRow(List<LookoutApi.LbRow> rows, String self) {
        if (self == null || self.isEmpty()) return null;
        for (LookoutApi.LbRow r : rows) if (self.equalsIgnoreCase(r.name)) return r;
        LookoutApi.LbRow me = new LookoutApi.LbRow();
        me.name = self;
        // Position 0 renders as "100+" in row(); only the ranked elo board replaces it with a
        // known position.
        me.pos = 0;
        if (hypixel) {
            LobbyPlayer p = game.findInLobby(self);
            PlayerResult res = p == null ? null : game.knownResult(p);
            // Without a successful known result for the local player, no pinned row is shown on
            // Hypixel boards.
            if (res == null || !res.isOk()) return null;
            // hx_finals, the one key not named in this chain, falls through to final kills.
            me.value = "hx_level".equals(board) ? res.stats.star
                    : "hx_wins".equals(board) ? res.stats.wins
                    : "hx_beds".equals(board) ? res.stats.bedsBroken
                    : "hx_kills".equals(board) ? res.stats.kills : res.stats.finalKills;
            return me;
        }
        RbwStats s = game.rbwOf(self);
        if (s == null) return null;
        me.rank = s.rank;
        me.elo = s.elo;
        if ("elo".equals(board) && s.position != null) me.pos = s.position;
        switch (board) {
            case "wins":        me.value = s.wins; break;
            case "mvps":        me.value = s.mvps; break;
            case "streak":      me.value = s.streak; break;
            // With no losses the ratio is just the win count. 10 wins and 0 losses give 10; 10
            // wins and 4 losses give 2.5.
            case "winLossRatio":me.value = s.losses == 0 ? s.wins : (double) s.wins / s.losses; break;
            case "peakElo":     me.value = s.peakElo; break;
            // Games played is derived as wins plus losses, not read from a separate field.
            case "gamesPlayed": me.value = s.wins + s.losses; break;
            case "losses":      me.value = s.losses; break;
            default:            me.value = s.elo; break;
        }
        return me;
    }

    /** Formatted value for the active board. */
    private String valueText(LookoutApi.LbRow r) {
        switch (board) {
            // Unknown keys share the elo format, coloured by the row's rank.
            case "elo": default: return "\u00a7" + RbwStats.colorOf(r.rank) + (long) r.value;
            // Peak ELO has no stored rank, so the colour comes from the rank that the value itself
            // maps to.
            case "peakElo":      return "\u00a7" + RbwStats.colorOf(RbwStats.rankOf((int) r.value)) + (long) r.value;
            case "wins": case "losses": case "gamesPlayed": case "hx_wins":
                                 return "\u00a7f" + (long) r.value;
            case "mvps":         return "\u00a7e" + (long) r.value;
            case "streak":       return "\u00a7a" + (long) r.value;
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
            case "winLossRatio": return "\u00a7f" + String.format(Locale.ROOT, "%.2f", r.value);
            case "hx_level":     return StatColors.star((int) r.value);
            case "hx_finals":    return "\u00a7c" + (long) r.value;
            case "hx_beds":      return "\u00a7b" + (long) r.value;
            case "hx_kills":     return "\u00a7f" + (long) r.value;
        }
    }

    private void clip(int x, int y, int w, int hh) {
        // Draw.clip is handed k so the scissor rectangle can match the scaled layout.
        Draw.clip(x, y, w, hh, k);
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Each wheel event moves three rows (42 units), using only the sign of the delta; the next
        // frame clamps the result.
        if (wheel != 0) scroll -= Integer.signum(wheel) * ROW * 3;
    }

    @Override
    protected void func_73864_a(int realMouseX, int realMouseY, int button) throws IOException {
        // Only the left button triggers anything.
        if (button != 0) return;
        int mouseX = (int) (realMouseX / k), mouseY = (int) (realMouseY / k);
        for (int i = 0; i < areas.size(); i++) {
            int[] a = areas.get(i);
            // Runs the first match and stops, so overlapping regions never fire twice.
            if (Draw.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) { actions.get(i).run(); return; }
        }
    }

    /** One board row: position (#1-#3 gold, the rest grey, unknown shown as
        100+), head, name coloured by rank on ranked boards, and the value
        right-aligned. */
    private void row(LookoutApi.LbRow r, int x0, int ry, boolean you, boolean hover) {
        if (you) Draw.roundedRect(x0 - 2, ry, x0 + W - 22, ry + ROW - 1, 2, 0x55FFFF55);
        else if (hover) Draw.roundedRect(x0 - 2, ry, x0 + W - 22, ry + ROW - 1, 2, 0xFF26262C);
        // Example: pos 2 shows gold "#2", pos 7 grey "#7", and 0 or below shows grey "100+".
        String pos = r.pos <= 0 ? "\u00a77100+" : ((r.pos <= 3 ? "\u00a76" : "\u00a77") + "#" + r.pos);
        CleanFont.get().func_175065_a(pos, x0, ry + 3, 0xFFFFFFFF, false);
        Heads.draw(game.skinOfName(r.name), x0 + 30, ry + 2, 10);
        String colour = hypixel ? "\u00a7f" : "\u00a7" + RbwStats.colorOf(r.rank);
        CleanFont.get().func_175065_a(colour + r.name, x0 + 44, ry + 3, 0xFFFFFFFF, false);
        // On ranked boards with a known rank, the rank label sits in dark grey before the value,
        // and the whole string is right-aligned.
        String right = (hypixel || r.rank == null ? "" : "\u00a78" + r.rank + "  ") + valueText(r);
        CleanFont.get().func_175065_a(right,
                x0 + W - 26 - CleanFont.get().func_78256_a(right), ry + 3, 0xFFFFFFFF, false);
    }
}
