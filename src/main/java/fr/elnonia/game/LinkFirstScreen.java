/*
 * Shows a panel that asks the game whether the player's account is linked, and opens the next
 * screen as soon as any answer other than a clear no comes back. While the answer is a clear no,
 * the check repeats every 40 ticks and on request. Each frame rebuilds the button boxes and their
 * actions, and mouse clicks are matched against them.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

/** Asks the player to link their account before the next screen opens. */
final class LinkFirstScreen extends GuiScreen {

    private static final int W = 280;

    private final LookoutGame game;
    private final GuiScreen next;

    /**
     * Null while an answer is awaited; it is only ever set to false, because any other answer
     * leaves the screen.
     */
    private Boolean linked;
    private boolean asking;
    private int panelHeight = 120;

    /**
     * Button boxes as x, y, width and height, kept index-aligned with the actions list below.
     */
    private final List<int[]> areas = new ArrayList<int[]>();
    private final List<Runnable> actions = new ArrayList<Runnable>();
    private int ticks;

    LinkFirstScreen(LookoutGame game, GuiScreen next) {
        this.game = game;
        this.next = next;
    }

    @Override
    public void func_73866_w_() {
        // The guard keeps a repeated setup from sending a second question while one is still out,
        // or after a no has arrived.
        if (linked == null && !asking) {
            ask();
        }
    }

    private void ask() {
        // Resetting to null brings back the checking text while the question is asked again.
        linked = null;
        poll();
    }

    /** Asks whether the account is linked; any answer but a clear no moves on to the next screen. */
    private void poll() {
        asking = true;
        game.checkLinked(answer -> {
            asking = false;
            // A late answer is dropped if another screen has replaced this one, so it cannot undo
            // the player's own navigation.
            if (field_146297_k.field_71462_r != this) {
                return;
            }
            if (answer != null && !answer) {
                linked = false;
            } else {
                field_146297_k.func_147108_a(next);
            }
        });
    }

    @Override
    public void func_73876_c() {
        // Re-asks every 40 ticks, but only after a clear no and with no question pending.
        if (++ticks % 40 == 0 && Boolean.FALSE.equals(linked) && !asking) {
            poll();
        }
    }

    @Override
    public boolean func_73868_f() { return false; }

    private void area(int x, int y, int w, int height, Runnable action) {
        areas.add(new int[]{x, y, w, height});
        actions.add(action);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x88000000);
        // Boxes are rebuilt on every draw, so clicks always match the buttons as last drawn.
        areas.clear();
        actions.clear();

        // The panel is at most 280 wide, with an 8-pixel margin on each side; for a screen 200
        // wide, w is 184 and px is 8.
        int w = Math.min(W, field_146294_l - 16);
        int px = (field_146294_l - w) / 2;
        // panelHeight comes from the previous frame's layout, so the vertical centering settles
        // after one draw.
        int py = Math.max(6, (field_146295_m - panelHeight) / 2);
        Draw.roundedRect(px, py, px + w, py + panelHeight, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + w, py + 3, 2, Draw.ACCENT);

        int x0 = px + 12;
        int y = py + 12;

        if (linked == null) {
            String text = I18n.t("link.checking");
            CleanFont.get().func_175065_a(text, px + (w - CleanFont.get().func_78256_a(text)) / 2, y + 8,
                0xFF8A8A93, false);
            panelHeight = 40;
            super.func_73863_a(mouseX, mouseY, partialTicks);
            return;
        }

        for (String line : CleanFont.get().func_78271_c(I18n.t("link.first_title"), w - 24)) {
            CleanFont.get().func_175063_a(line, x0, y, 0xFFFFFFFF);
            y += 11;
        }
        y += 5;

        List<String> body = CleanFont.get().func_78271_c("\u00A77"
            + I18n.t("report.not_linked", game.selfName()), w - 24);
        for (String line : body) {
            CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 4;

        // Cycles from zero to three dots every 400 ms; at 1200 ms the index is 3, giving "...".
        String dots = "...".substring(0, (int) ((System.currentTimeMillis() / 400) % 4));
        for (String line : CleanFont.get().func_78271_c(Accent.chat()
            + I18n.t("link.waiting") + dots, w - 24)) {
            CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 10;

        String[] labels = {
            I18n.t("link.open_short"),
            I18n.t("link.check_again"),
            I18n.t("report.cancel")};
        // Actions line up by index with labels, and the first one is drawn as the accent button.
        Runnable[] does = {Links::openLinkPage, this::ask, () -> field_146297_k.func_147108_a(null)};
        int bx = px + w - 12;
        for (int i = 0; i < labels.length; i++) {
            int bw = CleanFont.get().func_78256_a(labels[i]) + 16;
            // Buttons are placed right to left from the right margin, and a row wraps 20 pixels
            // down when the next one would cross x0.
            if (bx - bw < x0) {
                bx = px + w - 12;
                y += 20;
            }
            bx -= bw;
            boolean primary = i == 0;
            boolean hover = Draw.inside(mouseX, mouseY, bx, y, bw, 16);
            Draw.roundedRect(bx, y, bx + bw, y + 16, 3,
                primary ? Draw.ACCENT : hover ? 0xFF26262C : 0xFF1E1E23);
            CleanFont.get().func_175065_a(labels[i], bx + 8, y + 4,
                primary ? Draw.ACCENT_INK : 0xFFE4E4E7, false);
            area(bx, y, bw, 16, does[i]);
            bx -= 6;
        }
        y += 28;

        // The measured height is stored for the next frame's centering.
        panelHeight = y - py;
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (button != 0) {
            return;
        }
        // Only the left button counts, and the first box that contains the point runs its action.
        for (int i = 0; i < areas.size(); i++) {
            int[] box = areas.get(i);
            if (Draw.inside(mouseX, mouseY, box[0], box[1], box[2], box[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
