/*
 * Draws a scaled panel listing flagged players, then the other players around, and turns each
 * drawn row into a click target that opens a report for that player. Each draw clears and refills
 * two parallel lists, areas and actions. The click handler maps the pointer back through the scale
 * and runs the first action whose rectangle contains it. The panel height is only measured while
 * drawing, so a changed height feeds back into the scale and position used by the next frame.
 */
package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

/**
 * The cheater finder: a small window listing the players already flagged this match, then the
 * other players in the game. Clicking a player opens the report editor on them. Without a known
 * team it shows a message instead of the lists.
 *
 * <p>The window is scaled down when it does not fit the screen; clicks are mapped back from the
 * scaled coordinates.
 */
final class CheaterFinderScreen extends GuiScreen {

    /** Panel width; the height is measured by the drawing code, after word wrapping. */
    private static final int W = 300;
    /**
     * Vertical pitch of one player row; each row's box is ROW - 2 high, leaving a 2-pixel gap
     * before the next.
     */
    private static final int ROW = 18;

    private final LookoutGame game;
    /**
     * Top-left corner of the panel in scaled coordinates, recomputed together with scale.
     */
    private int px;
    private int py;
    /**
     * Starts as a guess of 200 and is replaced by the height measured on each draw that changes
     * it.
     */
    private int height = 200;
    private float scale = 1f;

    /**
     * Rectangles as {x, y, w, h} in scaled coordinates, index-aligned with actions; clicks before
     * the first draw find both empty and do nothing.
     */
    private final List<int[]> areas = new ArrayList<int[]>();
    private final List<Runnable> actions = new ArrayList<Runnable>();

    CheaterFinderScreen(LookoutGame game) {
        this.game = game;
    }

    @Override
    public void func_73866_w_() {
        // The scale never exceeds 1 and keeps a 4-pixel margin on each side; e.g. field_146294_l
        // 250, field_146295_m 400, height 200 gives min(1, 242/300, 392/200) ≈ 0.807.
        scale = Math.min(1f, Math.min((field_146294_l - 8) / (float) W, (float) (field_146295_m - 8) / height));
        // Centres within the width divided by the scale; with the numbers above, (309 - 300) / 2 =
        // 4.
        px = ((int) (field_146294_l / scale) - W) / 2;
        // The top edge stays at least 4, even when the panel is taller than the scaled height.
        py = Math.max(4, ((int) (field_146295_m / scale) - height) / 2);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private void area(int x, int y, int w, int h, Runnable action) {
        areas.add(new int[]{x, y, w, h});
        actions.add(action);
    }

    @Override
    public void func_73863_a(int realMouseX, int realMouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x88000000);
        // Pointer coordinates are divided by the scale so hover tests match the scaled drawing.
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(scale, scale, 1f);
        areas.clear();
        actions.clear();
        Draw.roundedRect(px, py, px + W, py + height, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + W, py + 3, 2, Draw.ACCENT);
        int x0 = px + 12;
        int y = py + 12;
        CleanFont.get().func_175063_a("\u00A76\u2691 \u00A7f\u00A7l" + I18n.t("finder.title"), x0, y, 0xFFFFFFFF);
        y += 14;
        for (String line : CleanFont.get().func_78271_c(
                "\u00A77" + I18n.t("finder.text"), W - 24)) {
            CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 6;
        if (!game.isTeam()) {
            for (String line : CleanFont.get().func_78271_c(
                    "\u00A7c" + I18n.t("flagger.not_team"), W - 24)) {
                CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
                y += 10;
            }
            y += 6;
        } else {
            // Lowercased with Locale.ROOT so a player already shown as flagged is skipped in the
            // second list, whatever the letter case.
            List<String> listed = new ArrayList<String>();
            List<String[]> flagged = game.flaggedPlayers();
            CleanFont.get().func_175065_a(I18n.t("finder.flagged"), x0, y, 0xFF8A8A93, false);
            y += 12;
            if (flagged.isEmpty()) {
                CleanFont.get().func_175065_a("\u00A78" + I18n.t("finder.none"), x0, y, 0xFFFFFFFF, false);
                y += 12;
            }
            // Each entry is read as name, count shown after the multiplication sign, and a key
            // used both for the short label and for GameFlagger.cheatOf.
            for (String[] f : flagged) {
                listed.add(f[0].toLowerCase(Locale.ROOT));
                y = row(f[0], "\u00A76\u2691 " + I18n.t("flagger.short." + f[2])
                        + " \u00A77\u00D7" + f[1], GameFlagger.cheatOf(f[2]), y, mouseX, mouseY);
            }
            List<String> around = game.playersAround();
            boolean header = false;
            for (String name : around) {
                if (listed.contains(name.toLowerCase(Locale.ROOT))) continue;
                // The in-game header appears once, and only when at least one player is left after
                // the flagged ones are skipped.
                if (!header) {
                    y += 4;
                    CleanFont.get().func_175065_a(I18n.t("finder.in_game"), x0, y, 0xFF8A8A93, false);
                    y += 12;
                    header = true;
                }
                y = row(name, "", null, y, mouseX, mouseY);
            }
        }
        String close = I18n.t("report.cancel");
        int cw = CleanFont.get().func_78256_a(close) + 16;
        int cx = px + W - 12 - cw;
        Draw.roundedRect(cx, y + 4, cx + cw, y + 20, 3,
                Draw.inside(mouseX, mouseY, cx, y + 4, cw, 16) ? 0xFF26262C : 0xFF1E1E23);
        CleanFont.get().func_175065_a(close, cx + 8, y + 8, 0xFFE4E4E7, false);
        // Registered after every row, so the close button is checked last on click.
        area(cx, y + 4, cw, 16,
                () -> field_146297_k.func_147108_a(null));
        y += 30;
        GlStateManager.func_179121_F();
        // The content height is only known after drawing: re-center when it changes.
        if (y - py != height) {
            // This frame was already drawn with the old height; the new scale and position take
            // effect on the next frame.
            height = y - py;
            func_73866_w_();
        }
        super.func_73863_a(realMouseX, realMouseY, partialTicks);
    }

    /**
     * Draws one hoverable row with head, name and right-hand text, registers its click area and
     * returns the top of the next row.
     */
    private int row(String name, String right, String cheat, int y, int mouseX, int mouseY) {
        int x0 = px + 12;
        int rowWidth = W - 24;
        boolean hover = Draw.inside(mouseX, mouseY, x0, y, rowWidth, ROW - 2);
        Draw.roundedRect(x0, y, x0 + rowWidth, y + ROW - 2, 3,
                hover ? 0xFF26262C : 0xFF1E1E23);
        Heads.draw(game.skinOfName(name), x0 + 3, y + 3, 10);
        int rightW = CleanFont.get().func_78256_a(right);
        // The name gets the row width left after the right-hand text and 24 pixels of margin for
        // the head and padding.
        CleanFont.get().func_175065_a(CleanFont.get().func_78269_a(name, rowWidth - rightW - 24),
                x0 + 17, y + 4, 0xFFE4E4E7, false);
        CleanFont.get().func_175065_a(right, x0 + rowWidth - 5 - rightW, y + 4, 0xFFFFFFFF, false);
        area(x0, y, rowWidth, ROW - 2,
                () -> field_146297_k.func_147108_a(game.reportGate(new ReportScreen(game, name, null, cheat))));
        return y + ROW;
    }

    @Override
    protected void func_73864_a(int realMouseX, int realMouseY, int button) throws IOException {
        // Only button 0 is handled.
        if (button != 0) return;
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);
        // Areas are tested in drawing order and only the first hit runs.
        for (int i = 0; i < areas.size(); i++) {
            int[] a = areas.get(i);
            if (Draw.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
