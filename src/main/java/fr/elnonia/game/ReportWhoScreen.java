/*
 * Lists places to pick a player from, and opens ReportScreen for the player clicked. The
 * constructor builds the rows in order: the players around now, then past games, then the player's
 * own ranked games with themself removed. selected indexes the row whose players fill the right
 * pane. Each frame redraws both panes, rebuilds the click zones, and reruns func_73866_w_ to refit
 * the panel when the drawn height differs from h. Clicking a player passes that row's ranked game
 * id on, so ReportScreen opens with that game already chosen.
 */
package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Who should be reported: the players around us first, then the players of
 * past games and of our ranked games.
 */
final class ReportWhoScreen extends GuiScreen {

    /**
     * One left-pane row: its label, an optional ranked game id, and the players listed when it is
     * selected.
     */
    private static final class Choice {
        final String label;
        /** The ranked game, so its replay can be watched (null otherwise). */
        final String gameId;
        final List<String> players;
        Choice(String label, String gameId, List<String> players) {
            this.label = label; this.gameId = gameId; this.players = players;
        }
    }

    private static final int W = 330;
    private static final int ROW = 16;

    private final LookoutGame game;
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Defaults to 0, the first row.
     */
    private int selected;

    private int px, py, h = 220;
    private float k = 1f;
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    ReportWhoScreen(LookoutGame game, String openGameId) {
        this.game = game;
        List<String> around = game.playersAround();
        // With nobody around, this row is omitted, so index 0 may be a past game.
        if (!around.isEmpty()) {
            choices.add(new Choice(I18n.t(game.inReplay() ? "reportwho.this_replay"
                    : "reportwho.this_game"), null, around));
        }
        for (LookoutGame.PastGame g : game.pastGames()) {
            choices.add(new Choice(g.label, null, g.players));
        }
        /* Ranked games: watch the replay, or report one of the other players.
           The game matching openGameId starts selected. */
        for (RbwStats.Game g : game.myRankedGames()) {
            List<String> others = new ArrayList<>();
            for (String p : g.players()) {
                // The player's own name is removed, ignoring case.
                if (!p.equalsIgnoreCase(game.selfName())) others.add(p);
            }
            // The grey part of this label is stripped when the row is selected.
            choices.add(new Choice(g.gameId + "  \u00a77" + (g.map == null ? "" : g.map)
                    + (g.won ? " \u00a7a\u2714" : " \u00a7c\u2718"), g.gameId, others));
            // A null openGameId never matches; if several games match, the last one stays
            // selected.
            if (g.gameId.equals(openGameId)) selected = choices.size() - 1;
        }
    }

    @Override
    public void func_73866_w_() {
        // Same fit-and-centre scaling as ReportScreen, recomputed from the current h.
        k = Math.min(1f, Math.min((field_146294_l - 8f) / W, (field_146295_m - 8f) / h));
        px = ((int) (field_146294_l / k) - W) / 2;
        py = Math.max(4, ((int) (field_146295_m / k) - h) / 2);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private void area(int x, int y, int w, int hh, Runnable action) {
        areas.add(new int[] {x, y, w, hh});
        actions.add(action);
    }

    @Override
    public void func_73863_a(int realMouseX, int realMouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x88000000);
        int mouseX = (int) (realMouseX / k);
        int mouseY = (int) (realMouseY / k);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(k, k, 1f);
        areas.clear();
        actions.clear();
        Draw.roundedRect(px, py, px + W, py + h, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + W, py + 3, 2, Draw.ACCENT);

        int x0 = px + 12;
        int y = py + 12;
        CleanFont.get().func_175063_a(
                CleanFont.get().func_78269_a(I18n.t("reportwho.title"), W - 24), x0, y, 0xFFFFFFFF);
        y += 16;

        int listTop = y;
        /* Two panes: games on the left, the selected game's players on the
           right. */
        int leftW = 150;
        int rightX = x0 + leftW + 10;
        // 330 - 24 - 150 - 10 = 146 units for the player list.
        int rightW = W - 24 - leftW - 10;
        if (choices.isEmpty()) {
            for (String line : CleanFont.get().func_78271_c("\u00a77" + I18n.t("report.who_none"), W - 24)) {
                CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
                y += 10;
            }
            y += 8;
        } else {
            CleanFont.get().func_175065_a(I18n.t("reportwho.game"), x0, y, 0xFF8A8A93, false);
            CleanFont.get().func_175065_a(I18n.t("reportwho.player"), rightX, y, 0xFF8A8A93, false);
            y += 12;

            int ly = y;
            for (int i = 0; i < choices.size(); i++) {
                int index = i;
                Choice c = choices.get(i);
                boolean on = i == selected;
                // Only ranked rows get a Watch button; the others take the full 150 units.
                int watchW = c.gameId == null ? 0
                        : CleanFont.get().func_78256_a(I18n.t("reportwho.watch")) + 8;
                int rowW = leftW - (watchW == 0 ? 0 : watchW + 3);
                Draw.roundedRect(x0, ly, x0 + rowW, ly + ROW - 2, 3,
                        on ? Draw.ACCENT : (Draw.inside(mouseX, mouseY, x0, ly, rowW, ROW - 2)
                        ? 0xFF26262C : 0xFF1E1E23));
                String label = CleanFont.get().func_78269_a(on ? c.label.replace("\u00a77", "") : c.label, rowW - 8);
                CleanFont.get().func_175065_a(label, x0 + 4, ly + 3,
                        on ? Draw.ACCENT_INK : 0xFFE4E4E7, false);
                // Copied into index because the lambda needs an effectively final value.
                area(x0, ly, rowW, ROW - 2, () -> selected = index);
                if (c.gameId != null) {
                    String id = c.gameId;
                    int wx = x0 + rowW + 3;
                    Draw.roundedRect(wx, ly, wx + watchW, ly + ROW - 2, 3,
                            Draw.inside(mouseX, mouseY, wx, ly, watchW, ROW - 2) ? 0xFF26262C : 0xFF1E1E23);
                    CleanFont.get().func_175065_a(I18n.t("reportwho.watch"), wx + 4, ly + 3,
                            0xFFE4E4E7, false);
                    area(wx, ly, watchW, ROW - 2, () -> {
                        field_146297_k.func_147108_a(null);
                        game.watchReplay(id);
                    });
                }
                ly += ROW;
            }

            int ry = y;
            // Clamped so selected can never index past the last row.
            Choice c = choices.get(Math.min(selected, choices.size() - 1));
            for (String player : c.players) {
                Draw.roundedRect(rightX, ry, rightX + rightW, ry + ROW - 2, 3,
                        Draw.inside(mouseX, mouseY, rightX, ry, rightW, ROW - 2) ? 0xFF26262C : 0xFF1E1E23);
                Heads.draw(game.skinOfName(player), rightX + 3, ry + 2, 10);
                CleanFont.get().func_175065_a(CleanFont.get().func_78269_a(player, rightW - 20),
                        rightX + 16, ry + 3, 0xFFE4E4E7, false);
                final String chosenGame = c.gameId;
                // chosenGame is null for rows that are not ranked games, so no game is
                // preselected.
                area(rightX, ry, rightW, ROW - 2,
                        () -> field_146297_k.func_147108_a(new ReportScreen(game, player, chosenGame)));
                ry += ROW;
            }
            // Continues below whichever pane is taller.
            y = Math.max(ly, ry) + 6;
        }

        String cancel = I18n.t("report.cancel");
        int cw = CleanFont.get().func_78256_a(cancel) + 16;
        int cx = px + W - 12 - cw;
        Draw.roundedRect(cx, y, cx + cw, y + 16, 3,
                Draw.inside(mouseX, mouseY, cx, y, cw, 16) ? 0xFF26262C : 0xFF1E1E23);
        CleanFont.get().func_175065_a(cancel, cx + 8, y + 4, 0xFFE4E4E7, false);
        area(cx, y, cw, 16, () -> field_146297_k.func_147108_a(null));
        y += 16 + 10;

        GlStateManager.func_179121_F();
        int needed = y - py;
        if (needed != h && listTop > 0) {
            h = needed;
            func_73866_w_();
        }
        super.func_73863_a(realMouseX, realMouseY, partialTicks);
    }

    @Override
    protected void func_73864_a(int realMouseX, int realMouseY, int button) throws IOException {
        // Only button 0 triggers zones; this screen has no text fields to receive other clicks.
        if (button != 0) return;
        int mouseX = (int) (realMouseX / k);
        int mouseY = (int) (realMouseY / k);
        for (int i = 0; i < areas.size(); i++) {
            int[] a = areas.get(i);
            if (Draw.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
