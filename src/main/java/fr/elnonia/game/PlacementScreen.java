package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Places the session HUD: it shows with sample figures and is dragged to
 * move it; the wheel, + and - or its corner handle scale it. The config is
 * written live and saved when the screen closes; Esc or Done go back.
 */
final class PlacementScreen extends GuiScreen {

    private static final int HANDLE = 6;
    /** Scale change per wheel notch or key press, in percent. */
    private static final int STEP = 10;

    private final LookoutGame game;
    private final GuiScreen parent;

    private boolean dragging, resizing;
    /** Moving: the mouse's offset inside the panel. */
    private int grabX, grabY;
    private int[] box = {0, 0, 0, 0};
    private int[] doneButton = {0, 0, 0, 0};

    PlacementScreen(LookoutGame game, GuiScreen parentOrNull) {
        this.game = game;
        this.parent = parentOrNull;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m,
                DevCapture.plainBackground() ? 0xFF0C0C0F : 0x66000000);
        LookoutConfig config = game.config();
        SessionHud hud = game.sessionHud();
        int w = hud.width(), h = hud.height();
        // A resize or a smaller window may have pushed the panel off screen.
        config.hudX = Math.max(0, Math.min(field_146294_l - w, config.hudX));
        config.hudY = Math.max(0, Math.min(field_146295_m - h, config.hudY));
        Draw.newPanelFrame();
        hud.drawAt(config.hudX, config.hudY);
        box = new int[] {config.hudX, config.hudY, w, h};

        boolean active = dragging || Draw.inside(mouseX, mouseY, box[0] - 2, box[1] - 2,
                box[2] + HANDLE + 2, box[3] + HANDLE + 2);
        int col = active ? Draw.ACCENT : 0x80FFFFFF;
        func_73734_a(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1], col);
        func_73734_a(box[0] - 1, box[1] + box[3], box[0] + box[2] + 1, box[1] + box[3] + 1, col);
        func_73734_a(box[0] - 1, box[1], box[0], box[1] + box[3], col);
        func_73734_a(box[0] + box[2], box[1], box[0] + box[2] + 1, box[1] + box[3], col);
        int hx = box[0] + box[2] - HANDLE / 2;
        int hy = box[1] + box[3] - HANDLE / 2;
        func_73734_a(hx, hy, hx + HANDLE, hy + HANDLE, active ? Draw.ACCENT : 0xFF8A8A93);
        // The scale beside the handle, below the panel (above it when there is no room).
        String scale = config.hudScale + "%";
        int sy = box[1] + box[3] + HANDLE + 12 > field_146295_m ? box[1] - 11 : box[1] + box[3] + HANDLE;
        Draw.roundedRect(box[0], sy, box[0] + CleanFont.get().func_78256_a(scale) + 6, sy + 10, 2,
                Draw.SURFACE_SOLID);
        CleanFont.get().func_175065_a(scale, box[0] + 3, sy + 1, 0xFFE4E4E7, false);

        // The hint and the Done button, centred as one row at the bottom, as in the layout editor.
        String done = I18n.t("layout.done");
        int dw = CleanFont.get().func_78256_a(done) + 16;
        List<String> lines = CleanFont.get().func_78271_c(I18n.t("placement.hint"),
                Math.max(60, field_146294_l - dw - 30));
        int barH = Math.max(18, lines.size() * 10 + 8);
        int y = field_146295_m - barH - 6;
        int hw = 0;
        for (String l : lines) hw = Math.max(hw, CleanFont.get().func_78256_a(l));
        int x = (field_146294_l - (hw + 16 + dw + 6)) / 2;
        Draw.roundedRect(x, y, x + hw + 16, y + barH, 4, 0xF0151518);
        for (int i = 0; i < lines.size(); i++) {
            CleanFont.get().func_175065_a(lines.get(i), x + 8, y + 5 + i * 10, 0xFFE4E4E7, false);
        }
        int bx = x + hw + 22;
        int by = y + (barH - 16) / 2;
        boolean over = Draw.inside(mouseX, mouseY, bx, by, dw, 16);
        Draw.roundedRect(bx, by, bx + dw, by + 16, 3, Draw.ACCENT);
        if (over) Draw.roundedRect(bx, by, bx + dw, by + 16, 3, 0x30FFFFFF);
        CleanFont.get().func_175065_a(done, bx + 8, by + 4, Draw.ACCENT_INK, false);
        doneButton = new int[] {bx, by, dw, 16};
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        if (button != 0) return;
        if (Draw.inside(mouseX, mouseY, doneButton[0], doneButton[1], doneButton[2], doneButton[3])) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // The corner handle's 12 px square is tested before the body, as in the layout editor.
        if (Draw.inside(mouseX, mouseY, box[0] + box[2] - HANDLE, box[1] + box[3] - HANDLE, HANDLE * 2, HANDLE * 2)) {
            dragging = true;
            resizing = true;
        } else if (Draw.inside(mouseX, mouseY, box[0], box[1], box[2], box[3])) {
            dragging = true;
            resizing = false;
            grabX = mouseX - box[0];
            grabY = mouseY - box[1];
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (!dragging) return;
        LookoutConfig config = game.config();
        if (resizing) {
            // The scale that makes the natural width reach the mouse. Example: 120 px wide at
            // scale 1, dragged out to 180 px, gives 150.
            int base = Math.max(1, game.sessionHud().baseWidth());
            config.hudScale = LookoutConfig.HUD_SCALE.clamp(Math.round(100f * (mouseX - box[0]) / base));
        } else {
            config.hudX = Math.max(0, Math.min(field_146294_l - box[2], mouseX - grabX));
            config.hudY = Math.max(0, Math.min(field_146295_m - box[3], mouseY - grabY));
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        dragging = false;
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // Only the direction matters: one step per notch.
        if (wheel != 0) scaleBy(Integer.signum(wheel) * STEP);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        } else if (typedChar == '+' || typedChar == '=') {
            scaleBy(STEP);
        } else if (typedChar == '-') {
            scaleBy(-STEP);
        }
    }

    private void scaleBy(int delta) {
        LookoutConfig config = game.config();
        config.hudScale = LookoutConfig.HUD_SCALE.clamp(config.hudScale + delta);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        // Moves and scales write the config live; the file is written once, here.
        game.saveConfig();
    }
}
