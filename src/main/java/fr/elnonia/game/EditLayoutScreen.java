package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * The HUD layout editor: draws the HUD panels with demo data over a backdrop
 * and lets them be dragged into place, with snap guides and resize.
 */
final class EditLayoutScreen extends GuiScreen {

    private static final int HANDLE = 6;

    /**
     * One draggable panel: a key for its name, a drawer that renders it with
     * demo data and reports the box it used, and two mutators that move and
     * resize the persisted config fields.
     */
    private abstract static class Piece {
        final String key;
        /**
         * The rectangle {x, y, w, h} from the last draw. Hit tests, snapping and linking all read
         * this, not the config.
         */
        int[] box = {0, 0, 0, 0};

        Piece(String key) {
            this.key = key;
        }

        /**
         * Gets the screen size. Returns the box it drew as {x, y, w, h}, or null.
         */
        abstract int[] draw(int w, int h);

        /**
         * w and h are the screen size. Implementations clamp against the current box size.
         */
        abstract void moveTo(int x, int y, int w, int h);

        abstract void resize(int scale);

        abstract int scale();

        /**
         * Whether the element is on, and how to flip it. Pieces that are
         * always present leave this true and the toggle empty.
         */
        boolean shown() {
            return true;
        }

        void toggle() {
        }
    }

    private final LookoutGame game;
    private final GuiScreen parent;
    private final List<Piece> pieces = new ArrayList<>();

    private Piece dragging;
    private boolean resizing;
    /**
     * Meaning depends on whether the drag is a move or a resize; see the click handler.
     */
    private int grabX, grabY, grabScale;
    private int grabW;

    /** When set, the panels are not drawn and the backdrop is a flat magenta fill. */
    static boolean hubOnly;

    EditLayoutScreen(LookoutGame game, GuiScreen parent) {
        this.game = game;
        this.parent = parent;
        // Preview the mode being played, or Bed Wars when none is.
        GameMode playing = game.playingMode();
        game.previewMode(playing != null ? playing : GameMode.BEDWARS);
        LookoutConfig config = game.config();

        pieces.add(new Piece("layout.piece.tab") {
            @Override
            int[] draw(int w, int h) {
                return game.previewTab(new ScaledResolution(field_146297_k));
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                // The tab band spans the full width; only its offset moves.
                config.tabY = LookoutConfig.TAB_Y.clamp(Math.min(y, h - box[3]));
            }

            @Override
            void resize(int scale) {
                config.tabScale = LookoutConfig.TAB_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.tabScale;
            }
        });
        pieces.add(new Piece("layout.piece.session") {
            @Override
            int[] draw(int w, int h) {
                SessionHud hud = game.sessionHud();
                hud.drawAt(config.hudX, config.hudY);
                return new int[] {config.hudX, config.hudY, hud.width(), hud.height()};
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                // Clamps on the box from the last frame, keeping the whole panel on screen. On a
                // screen narrower than the panel, x is 0.
                config.hudX = Math.max(0, Math.min(w - box[2], x));
                config.hudY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.hudScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.hudScale;
            }

            @Override
            boolean shown() {
                return config.sessionHud;
            }

            @Override
            void toggle() {
                config.sessionHud = !config.sessionHud;
            }
        });
        pieces.add(new Piece("layout.piece.toasts") {
            @Override
            int[] draw(int w, int h) {
                return Notifier.drawDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.toastX = Math.max(0, Math.min(w - box[2], x));
                // At least 10 px is kept clear of the bottom, even when the demo reports a shorter
                // or empty area.
                config.toastY = Math.max(0, Math.min(h - Math.max(10, box[3]), y));
            }

            @Override
            void resize(int scale) {
                config.toastScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.toastScale;
            }
        });
        pieces.add(new Piece("layout.piece.timers") {
            @Override
            int[] draw(int w, int h) {
                return game.timers().drawDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.timersX = Math.max(0, Math.min(w - box[2], x));
                config.timersY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.timersScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.timersScale;
            }

            @Override
            boolean shown() {
                return config.timers && "HUD".equals(config.timersPlace);
            }

            @Override
            void toggle() {
                // Turning the element on also places it on the HUD.
                if (config.timers && "HUD".equals(config.timersPlace)) {
                    config.timers = false;
                } else {
                    config.timers = true;
                    config.timersPlace = "HUD";
                }
            }
        });
        pieces.add(new Piece("layout.piece.ping") {
            @Override
            int[] draw(int w, int h) {
                return game.pingHud().drawDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.pingX = Math.max(0, Math.min(w - box[2], x));
                config.pingY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.pingScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.pingScale;
            }

            @Override
            boolean shown() {
                return config.showPing && config.pingPanel;
            }

            @Override
            void toggle() {
                // The panel only shows with ping on, so turning it on here
                // turns the ping on too.
                boolean on = !config.showPing || !config.pingPanel;
                config.showPing = config.showPing || on;
                config.pingPanel = on;
            }
        });
        pieces.add(new Piece("layout.piece.party") {
            @Override
            int[] draw(int w, int h) {
                return game.partyHud().drawDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.partyX = Math.max(0, Math.min(w - box[2], x));
                config.partyY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.partyScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.partyScale;
            }

            @Override
            boolean shown() {
                return config.partyPanel;
            }

            @Override
            void toggle() {
                config.partyPanel = !config.partyPanel;
            }
        });
        pieces.add(new Piece("layout.piece.team") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawTeamDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.teamX = Math.max(0, Math.min(w - box[2], x));
                config.teamY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.teamScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.teamScale;
            }

            @Override
            boolean shown() {
                return config.teamPanel;
            }

            @Override
            void toggle() {
                config.teamPanel = !config.teamPanel;
            }
        });
        pieces.add(new Piece("layout.piece.upgrades") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawUpgradesDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.upgradesX = Math.max(0, Math.min(w - box[2], x));
                config.upgradesY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.upgradesScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.upgradesScale;
            }

            @Override
            boolean shown() {
                return config.upgradesPanel;
            }

            @Override
            void toggle() {
                config.upgradesPanel = !config.upgradesPanel;
            }
        });
        pieces.add(new Piece("layout.piece.height") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawHeightDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.heightX = Math.max(0, Math.min(w - box[2], x));
                config.heightY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.heightScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.heightScale;
            }

            @Override
            boolean shown() {
                return config.heightPanel;
            }

            @Override
            void toggle() {
                config.heightPanel = !config.heightPanel;
            }
        });
        pieces.add(new Piece("layout.piece.base") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawBaseDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.baseX = Math.max(0, Math.min(w - box[2], x));
                config.baseY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.baseScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.baseScale;
            }

            @Override
            boolean shown() {
                return config.basePanel;
            }

            @Override
            void toggle() {
                config.basePanel = !config.basePanel;
            }
        });
        pieces.add(new Piece("layout.piece.ender") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawChestDemo(w, h, false);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.enderX = Math.max(0, Math.min(w - box[2], x));
                config.enderY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.enderScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.enderScale;
            }

            @Override
            boolean shown() {
                return config.enderShown;
            }

            @Override
            void toggle() {
                config.enderShown = !config.enderShown;
            }
        });
        pieces.add(new Piece("layout.piece.team_chest") {
            @Override
            int[] draw(int w, int h) {
                return game.panels().drawChestDemo(w, h, true);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.teamChestX = Math.max(0, Math.min(w - box[2], x));
                config.teamChestY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.teamChestScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.teamChestScale;
            }

            @Override
            boolean shown() {
                return config.teamChestShown;
            }

            @Override
            void toggle() {
                config.teamChestShown = !config.teamChestShown;
            }
        });
        pieces.add(new Piece("layout.piece.pinned") {
            @Override
            int[] draw(int w, int h) {
                return game.pinnedCard().drawDemo(w, h);
            }

            @Override
            void moveTo(int x, int y, int w, int h) {
                config.pinX = Math.max(0, Math.min(w - box[2], x));
                config.pinY = Math.max(0, Math.min(h - box[3], y));
            }

            @Override
            void resize(int scale) {
                config.pinScale = LookoutConfig.HUD_SCALE.clamp(scale);
            }

            @Override
            int scale() {
                return config.pinScale;
            }
        });
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        if (hubOnly) {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFFFF00FF);
        } else if (DevCapture.plainBackground()) {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF0C0C0F);
        } else {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0x66000000);
            // A slowly drifting soft backdrop behind the panels.
            long t = System.currentTimeMillis();
            // The drift is at most 6% of the screen each way. The sine and cosine periods are
            // about 26 s and 33 s, so the path doesn't repeat soon.
            float dx = (float) Math.sin(t / 4200.0) * field_146294_l * 0.06f;
            float dy = (float) Math.cos(t / 5300.0) * field_146295_m * 0.06f;
            softBlob(field_146294_l * 0.30f + dx, field_146295_m * 0.38f - dy,
                    Math.max(field_146294_l, field_146295_m) * 0.55f, 0x0C0C12, 140);
            // Moves opposite to the first blob.
            softBlob(field_146294_l * 0.74f - dx, field_146295_m * 0.66f + dy,
                    Math.max(field_146294_l, field_146295_m) * 0.48f, 0x0A0A10, 140);
            softBlob(field_146294_l * 0.50f, field_146295_m * 0.50f,
                    Math.max(field_146294_l, field_146295_m) * 0.42f, Draw.ACCENT & 0xFFFFFF, 20);
        }

        // Guides and the linked highlight apply only to a move, never to a resize.
        boolean moving = dragging != null && !resizing;
        Draw.newPanelFrame();
        Piece hover = null;
        for (Piece p : pieces) {
            // In hub mode the panels stay off and sit off screen.
            if (hubOnly) {
                // Zero size off screen means hover, clicks, snapping and linking all pass these
                // by.
                p.box = new int[] {-100, -100, 0, 0};
                continue;
            }
            p.box = p.draw(field_146294_l, field_146295_m);
            // A drawer may return null. A zero box keeps every later hit test from dereferencing
            // it.
            if (p.box == null) {
                p.box = new int[] {0, 0, 0, 0};
            }
            // Hidden elements get a dim fill so they can still be found and
            // turned back on with the eye.
            if (!p.shown()) {
                // Drawn after the panel itself, so the fill dims it.
                func_73734_a(p.box[0], p.box[1], p.box[0] + p.box[2], p.box[1] + p.box[3], 0x50101014);
            }
        }
        // Highlight the topmost element under the mouse; none while dragging.
        for (int i = pieces.size() - 1; i >= 0 && dragging == null; i--) {
            Piece p = pieces.get(i);
            // An element counts as hovered from anywhere its frame can act:
            // the box with its handle, the eye, the gear and the name row.
            if (Draw.inside(mouseX, mouseY, p.box[0] - 2, p.box[1] - 2,
                    p.box[2] + HANDLE + 2, p.box[3] + HANDLE + 2)
                    || overGear(p, mouseX, mouseY) || overEye(p, mouseX, mouseY)
                    || Draw.inside(mouseX, mouseY, p.box[0],
                    p.box[1] - 12 < 0 ? p.box[1] + p.box[3] : p.box[1] - 12,
                    gearX(p) + 12 - p.box[0], 14)) {
                hover = p;
                break;
            }
        }
        for (Piece p : pieces) {
            // While moving, the whole linked group is framed as active so the user sees what
            // travels along.
            frame(p, p == dragging || p == hover || (moving && linked.contains(p)));
        }
        // Snap guides, drawn over the panels.
        if (moving && guideX >= 0) {
            func_73734_a(guideX, guideSpanX[0], guideX + 1, guideSpanX[1], Draw.ACCENT);
        }
        if (moving && guideY >= 0) {
            func_73734_a(guideSpanY[0], guideY, guideSpanY[1], guideY + 1, Draw.ACCENT);
        }

        // The settings button in the middle, with the logo above it and the
        // panel presets below; hidden while dragging.
        if (dragging == null) {
            String label = I18n.t("layout.settings");
            // At least 90 px wide, or the label plus 16 px each side.
            int sw = Math.max(90, CleanFont.get().func_78256_a(label) + 32);
            int sh = 22;
            int sx = (field_146294_l - sw) / 2;
            int sy = field_146295_m / 2 - sh / 2;
            // The logo is drawn at double size on tall screens.
            int cell = field_146295_m >= 260 ? 2 : 1;
            int logoW = Logo.WORD_WIDTH * cell;
            int logoH = 15 * cell;
            int logoY = sy - logoH - 10;
            int back = Accent.current().backdrop();
            Draw.roundedRect((field_146294_l - logoW) / 2 - 8, logoY - 6, (field_146294_l + logoW) / 2 + 8,
                    logoY + logoH + 5, 6, (hubOnly ? 0xFF000000 : 0xE6000000) | back);
            Logo.drawWordmark((field_146294_l - logoW) / 2, logoY, cell);
            boolean over = Draw.inside(mouseX, mouseY, sx, sy, sw, sh);
            Draw.roundedRect(sx, sy, sx + sw, sy + sh, 5, hubOnly ? 0xFF1E1E25 : 0xB0262630);
            if (over) {
                Draw.roundedRect(sx, sy, sx + sw, sy + sh, 5, 0x50000000 | (Draw.ACCENT & 0xFFFFFF));
            }
            // Accent underline under the button.
            Draw.roundedRect(sx + 6, sy + sh - 2, sx + sw - 6, sy + sh, 1,
                    over ? Draw.ACCENT : (0xA0000000 | (Draw.ACCENT & 0xFFFFFF)));
            CleanFont.get().func_175063_a(label, sx + (sw - CleanFont.get().func_78256_a(label)) / 2,
                    sy + 7, 0xFFFFFFFF);
            // Record it for the click.
            settingsButton = new int[] {sx, sy, sw, sh};
            // Presets line up in one centred row beneath the settings button.
            String[] presets = LookoutConfig.PANEL_PRESETS;
            int gap = 4;
            // Starting at -gap leaves n widths and n-1 gaps. Widths 40, 50 and 60 with gap 4 give
            // 158.
            int total = -gap;
            int[] pw = new int[presets.length];
            for (int i = 0; i < presets.length; i++) {
                pw[i] = CleanFont.get().func_78256_a(I18n.t("panels.preset." + presets[i])) + 14;
                total += pw[i] + gap;
            }
            int px = (field_146294_l - total) / 2;
            int py = sy + sh + 6;
            String presetsTitle = I18n.t("panels.presets");
            CleanFont.get().func_175063_a(presetsTitle,
                    (field_146294_l - CleanFont.get().func_78256_a(presetsTitle)) / 2f, py, 0xFFB0B4BA);
            py += 11;
            for (int i = 0; i < presets.length; i++) {
                boolean on = Draw.inside(mouseX, mouseY, px, py, pw[i], 14);
                Draw.roundedRect(px, py, px + pw[i], py + 14, 7,
                        on ? 0xC0000000 | (Draw.ACCENT & 0xFFFFFF) : 0xB0262630);
                String name = I18n.t("panels.preset." + presets[i]);
                CleanFont.get().func_78276_b(name, px + 7, py + 3, on ? Draw.ACCENT_INK : 0xFFFFFFFF);
                presetButtons[i] = new int[] {px, py, pw[i], 14};
                px += pw[i] + gap;
            }
        } else {
            // Zeroed while dragging, so a release or click can't land on where the buttons were.
            settingsButton = new int[] {0, 0, 0, 0};
            for (int i = 0; i < presetButtons.length; i++) {
                presetButtons[i] = new int[] {0, 0, 0, 0};
            }
        }

        String hint = I18n.t("layout.edit_hint");
        String done = I18n.t("layout.done");
        int dw = CleanFont.get().func_78256_a(done) + 16;
        // Wrap the hint so it never runs into the Done button.
        int room = Math.max(60, field_146294_l - dw - 30);
        List<String> lines = CleanFont.get().func_78271_c(hint, room);
        // One line gives an 18 px bar, three lines give 38. The Done button is centred in it
        // vertically.
        int barH = Math.max(18, lines.size() * 10 + 8);
        int y = field_146295_m - barH - 6;
        int hw = 0;
        for (String l : lines) {
            hw = Math.max(hw, CleanFont.get().func_78256_a(l));
        }
        // Hint box (text + 16), a 6 px gap, then the Done button, centred as one row.
        int total = hw + 16 + dw + 6;
        int x = (field_146294_l - total) / 2;
        Draw.roundedRect(x, y, x + hw + 16, y + barH, 4, 0xF0151518);
        for (int i = 0; i < lines.size(); i++) {
            CleanFont.get().func_175065_a(lines.get(i), x + 8, y + 5 + i * 10, 0xFFE4E4E7, false);
        }
        int bx = x + hw + 22;
        Draw.roundedRect(bx, y + (barH - 16) / 2, bx + dw, y + (barH - 16) / 2 + 16, 3, Draw.ACCENT);
        CleanFont.get().func_175065_a(done, bx + 8, y + (barH - 16) / 2 + 4, Draw.ACCENT_INK, false);
        doneButton = new int[] {bx, y + (barH - 16) / 2, dw, 16};
    }

    private int[] doneButton = {0, 0, 0, 0};

    /** The settings button and preset pills, as drawn and as clicked. */
    private int[] settingsButton = {0, 0, 0, 0};

    /**
     * One slot per preset, in PANEL_PRESETS order. A click on slot i applies preset i.
     */
    private final int[][] presetButtons = new int[LookoutConfig.PANEL_PRESETS.length][4];

    /**
     * A soft radial gradient drawn as a triangle fan: the centre at the given
     * alpha, fading to the same hue at zero alpha at the rim.
     */
    private static void softBlob(float cx, float cy, float r, int rgb, int centerAlpha) {
        float red = ((rgb >> 16) & 0xFF) / 255f, green = ((rgb >> 8) & 0xFF) / 255f;
        float blue = (rgb & 0xFF) / 255f, alpha = centerAlpha / 255f;
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        wr.func_181662_b(cx, cy, 0).func_181666_a(red, green, blue, alpha).func_181675_d();
        // 25 rim vertices for 24 segments. The last repeats the first angle, closing the fan.
        for (int i = 0; i <= 24; i++) {
            double ang = i / 24.0 * Math.PI * 2;
            wr.func_181662_b(cx + Math.cos(ang) * r, cy + Math.sin(ang) * r, 0)
                    .func_181666_a(red, green, blue, 0f).func_181675_d();
        }
        tess.func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179098_w();
        // Resets the colour so later drawing isn't tinted.
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** The panel's frame: a dim rule always, the full annotation when active. */
    private void frame(Piece p, boolean active) {
        int[] box = p.box;
        int col = active ? Draw.ACCENT : 0x80FFFFFF;
        func_73734_a(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1], col);
        func_73734_a(box[0] - 1, box[1] + box[3], box[0] + box[2] + 1, box[1] + box[3] + 1, col);
        func_73734_a(box[0] - 1, box[1], box[0], box[1] + box[3], col);
        func_73734_a(box[0] + box[2], box[1], box[0] + box[2] + 1, box[1] + box[3], col);
        // The resize handle in the bottom-right corner.
        int hx = box[0] + box[2] - HANDLE / 2;
        int hy = box[1] + box[3] - HANDLE / 2;
        func_73734_a(hx, hy, hx + HANDLE, hy + HANDLE, active ? Draw.ACCENT : 0xFF8A8A93);
        // Active: the element's name above it (below when there is no room),
        // with the eye toggle and the settings gear beside it.
        if (active) {
            String name = I18n.t(p.key) + (p.shown() ? "" : " §7(" + I18n.t("layout.hidden") + ")");
            // The strip goes below the box when there are fewer than 11 px above it. overGear and
            // overEye use the same rule.
            int ny = box[1] - 11 < 0 ? box[1] + box[3] + 3 : box[1] - 11;
            int nx = nameX(p);
            int nw = CleanFont.get().func_78256_a(name) + 6;
            Draw.roundedRect(nx, ny, nx + nw, ny + 10, 2, Draw.SURFACE_SOLID);
            CleanFont.get().func_175065_a(name, nx + 3, ny + 1, 0xFFE4E4E7, false);
            if (canToggle(p)) {
                String eye = p.shown() ? "§a●" : "§8○";
                CleanFont.get().func_175065_a(eye, nx + nw + 3, ny + 1, 0xFFFFFFFF, false);
            }
            // The gear opens this element's settings.
            int gx = gearX(p);
            Draw.roundedRect(gx - 1, ny, gx + 10, ny + 10, 2, Draw.SURFACE_SOLID);
            // Half scale fits the item in the 10 px gear box.
            Draw.item(new ItemStack(Items.field_151132_bS), gx + 0.5f, ny + 1, 0.5f);
        }
    }

    private int gearX(Piece p) {
        // This label must be built the same way in frame, gearX, nameX and overEye. Otherwise the
        // drawn eye and gear drift from their hit areas.
        String name = I18n.t(p.key) + (p.shown() ? "" : " §7(" + I18n.t("layout.hidden") + ")");
        // Example: name 50 px wide with an eye. The name strip is 56 px, and the eye sits at nx +
        // 59. The gear starts 13 px past the strip, at nx + 69.
        return nameX(p) + CleanFont.get().func_78256_a(name) + 6 + (canToggle(p) ? 13 : 3);
    }

    /**
     * The name strip's left edge: the element's own, pulled back so the whole
     * row with its eye and gear stays on screen.
     */
    private int nameX(Piece p) {
        String name = I18n.t(p.key) + (p.shown() ? "" : " §7(" + I18n.t("layout.hidden") + ")");
        // Row width is name strip + eye slot (13, or 3 without an eye) + 12 for the gear. With a
        // 50 px name and an eye that is 81, so on a 300 px screen the row can start no later than
        // x 217.
        int rowW = CleanFont.get().func_78256_a(name) + 6
                + (canToggle(p) ? 13 : 3) + 12;
        // Never left of x 2, even when the row is wider than the screen.
        return Math.max(2, Math.min(p.box[0], field_146294_l - rowW - 2));
    }

    private boolean overGear(Piece p, int mouseX, int mouseY) {
        int ny = p.box[1] - 11 < 0 ? p.box[1] + p.box[3] + 3 : p.box[1] - 11;
        return Draw.inside(mouseX, mouseY, gearX(p) - 1, ny - 1, 12, 12);
    }

    /** Settings tab and entry the gear button jumps to for each element. */
    private static String[] settingsOf(String key) {
        switch (key) {
            case "layout.piece.tab":
                return new String[] {"TAB", null};
            case "layout.piece.session":
                return new String[] {"SESSION", "general.session"};
            case "layout.piece.toasts":
                return new String[] {"NOTIFY", null};
            case "layout.piece.timers":
                return new String[] {"TIMERS", "timers.on"};
            case "layout.piece.ping":
                return new String[] {"SESSION", "session.ping_panel"};
            case "layout.piece.party":
                return new String[] {"ALERTS", "party.panel_toggle"};
            case "layout.piece.team":
                return new String[] {"ALERTS", "team.toggle"};
            case "layout.piece.upgrades":
                return new String[] {"ALERTS", "upgrades.toggle"};
            case "layout.piece.height":
                return new String[] {"ALERTS", "height.toggle"};
            case "layout.piece.base":
                return new String[] {"ALERTS", "base.toggle"};
            case "layout.piece.ender":
                return new String[] {"ALERTS", "chest.ender_toggle"};
            case "layout.piece.team_chest":
                return new String[] {"ALERTS", "chest.team_toggle"};
            case "layout.piece.pinned":
                return new String[] {"PINNED", null};
            default:
                return new String[] {"GENERAL", null};
        }
    }

    /**
     * These three keys are the pieces that keep the default shown() and the empty toggle.
     */
    private boolean canToggle(Piece p) {
        // The tab bar, toasts and the pinned card have no on/off switch here.
        return !"layout.piece.tab".equals(p.key)
                && !"layout.piece.toasts".equals(p.key)
                && !"layout.piece.pinned".equals(p.key);
    }

    /** The eye's own button area, just past the right edge of the name text. */
    private boolean overEye(Piece p, int mouseX, int mouseY) {
        if (!canToggle(p)) {
            return false;
        }
        int nx = nameX(p);
        String name = I18n.t(p.key) + (p.shown() ? "" : " §7(" + I18n.t("layout.hidden") + ")");
        int ny = p.box[1] - 11 < 0 ? p.box[1] + p.box[3] + 3 : p.box[1] - 11;
        // Starts at nx + width + 7 and is 10 px wide, so it ends just before the gear's hit area
        // at gearX - 1. Eye and gear never overlap.
        int ex = nx + CleanFont.get().func_78256_a(name) + 6 + 1;
        return Draw.inside(mouseX, mouseY, ex, ny - 1, 10, 12);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // A right-click never starts a drag, whether or not it hit a pinned row.
        if (button == 1) {
            // Right-click on a pinned card's row unpins that player.
            String pinned = game.pinnedCard().nameAt(mouseX, mouseY);
            if (pinned != null) {
                game.unpin(pinned);
            }
            return;
        }
        if (button != 0) {
            return;
        }
        // The settings button opens the full options screen, which returns
        // to this editor when left.
        if (Draw.inside(mouseX, mouseY, settingsButton[0], settingsButton[1], settingsButton[2], settingsButton[3])) {
            field_146297_k.func_147108_a(new SettingsScreen(game).backTo(this));
            return;
        }
        // A preset fills the layout in the background instead of closing the
        // editor, so the result stays in view.
        for (int i = 0; i < presetButtons.length; i++) {
            int[] b = presetButtons[i];
            if (Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) {
                game.config().applyPanelPreset(LookoutConfig.PANEL_PRESETS[i]);
                game.saveConfig();
                game.tabChanged();
                return;
            }
        }
        if (Draw.inside(mouseX, mouseY, doneButton[0], doneButton[1], doneButton[2], doneButton[3])) {
            field_146297_k.func_147108_a(parent);
            return;
        }
        // Walks topmost first, the same order as the hover test. Each panel's gear and eye beat
        // its own handle and body, and beat any panel beneath.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            Piece p = pieces.get(i);
            // The gear jumps to the element's settings.
            if (overGear(p, mouseX, mouseY)) {
                String[] where = settingsOf(p.key);
                field_146297_k.func_147108_a(new SettingsScreen(game)
                        .backTo(this).jumpLater(where[0], where[1]));
                return;
            }
            // The eye toggles the element without opening anything.
            if (overEye(p, mouseX, mouseY)) {
                p.toggle();
                return;
            }
            int[] box = p.box;
            // The hit area is 12 by 12 px, centred on the corner, larger than the 6 px square
            // drawn. It is tested before the body, so a click in the inner corner resizes rather
            // than moves.
            if (Draw.inside(mouseX, mouseY, box[0] + box[2] - HANDLE, box[1] + box[3] - HANDLE,
                    HANDLE * 2, HANDLE * 2)) {
                dragging = p;
                resizing = true;
                grabScale = p.scale();
                // grabW is at least 1, so an empty box can't divide by zero in the resize. When
                // resizing, grabX holds the box's left edge, not a mouse offset as in a move.
                grabW = Math.max(1, box[2]);
                grabX = box[0];
                return;
            }
            if (Draw.inside(mouseX, mouseY, box[0], box[1], box[2], box[3])) {
                dragging = p;
                resizing = false;
                // When moving, grabX and grabY are the mouse's offset inside the box, so the panel
                // doesn't jump to put its corner under the cursor.
                grabX = mouseX - box[0];
                grabY = mouseY - box[1];
                // Hold ctrl to move one element on its own; otherwise the
                // whole connected group travels with it.
                linked.clear();
                if (!func_146271_m()) {
                    // With ctrl held, only the grabbed panel is moved. linked stays empty, and the
                    // release handler clears it either way.
                    collectLinked(p);
                }
                return;
            }
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (dragging == null) {
            return;
        }
        if (resizing) {
            // The tab band is centred, so its width follows the drag from the
            // screen centre rather than from its own box.
            int wanted = "layout.piece.tab".equals(dragging.key)
                    ? 2 * (mouseX - field_146294_l / 2) : mouseX - grabX;
            // New scale is proportional to the new width over the width at grab time. Example: a
            // panel 80 px wide at scale 100, dragged out to 120 px, gives round(100 * 120 / 80) =
            // 150. The setter's clamp bounds the result.
            dragging.resize(Math.round((float) (grabScale * wanted) / grabW));
        } else {
            int x = mouseX - grabX;
            int y = mouseY - grabY;
            // Shift also clears the guides, so no stale line stays on screen.
            if (func_146272_n()) {
                // Holding shift releases the snap.
                guideY = -1;
                guideX = -1;
            } else {
                // Snap to the screen's edges and centre and to the other
                // panels' edges and centres.
                int[] sx = snap(x, dragging.box[2], field_146294_l, true);
                int[] sy = snap(y, dragging.box[3], field_146295_m, false);
                x = sx[0]; guideX = sx[1];
                y = sy[0]; guideY = sy[1];
            }
            // Move the linked group by the same delta as the dragged panel so
            // it keeps its shape; all their boxes follow right away, for the next drag step.
            int dx = x - dragging.box[0];
            int dy = y - dragging.box[1];
            dragging.moveTo(x, y, field_146294_l, field_146295_m);
            dragging.box = new int[] {x, y, dragging.box[2], dragging.box[3]};
            for (Piece o : linked) {
                // A linked panel moves through its own moveTo, so it is clamped to the screen on
                // its own.
                if (o != dragging && o.box != null) {
                    o.moveTo(o.box[0] + dx, o.box[1] + dy, field_146294_l, field_146295_m);
                    o.box = new int[] {o.box[0] + dx, o.box[1] + dy, o.box[2], o.box[3]};
                }
            }
        }
        // Runs after every drag step, move or resize.
        game.tabChanged();
    }

    /** What is coming along when a drag starts: the whole connected group. */
    private final List<Piece> linked = new ArrayList<>();

    private static final int GRID = 10;

    /** Whether two boxes' rows or columns overlap and their facing edges sit
     *  flush, within two pixels. */
    private static boolean touching(int[] a, int[] b) {
        // The cross-axis ranges must truly overlap. Boxes that share only a corner are not
        // touching.
        boolean rows = a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
        boolean cols = a[0] < b[0] + b[2] && b[0] < a[0] + a[2];
        // Example: a at x 10, width 50, has its right edge at 60. b at x 62 gives |60 - 62| = 2,
        // so they touch. At x 63 they don't.
        return (rows && (Math.abs(a[0] + a[2] - b[0]) <= 2 || Math.abs(b[0] + b[2] - a[0]) <= 2))
                || (cols && (Math.abs(a[1] + a[3] - b[1]) <= 2 || Math.abs(b[1] + b[3] - a[1]) <= 2));
    }

    /** Flood the touching set from the grabbed element: chains of flush edges
     *  come along whole; hidden and empty elements are skipped. */
    private void collectLinked(Piece start) {
        ArrayDeque<Piece> todo = new ArrayDeque<>();
        todo.add(start);
        linked.add(start);
        while (!todo.isEmpty()) {
            Piece cur = todo.poll();
            for (Piece o : pieces) {
                if (linked.contains(o) || o.box == null || o.box[2] <= 0 || o.box[3] <= 0
                        || !o.shown()) {
                    continue;
                }
                if (cur.box != null && touching(cur.box, o.box)) {
                    linked.add(o);
                    todo.add(o);
                }
            }
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Clearing dragging ends a resize too. The resizing flag is only read while dragging is
        // set.
        dragging = null;
        linked.clear();
        guideY = -1;
        guideX = -1;
    }

    /** Where the active snap lines are this frame, or -1 for none. */
    private int guideX = -1;
    private int guideY = -1;
    /** The span each axis's line is drawn over this frame; set by snap. */
    private final int[] guideSpanX = {0, 0};
    private final int[] guideSpanY = {0, 0};

    /**
     * Snap one axis: the panel's near edge, middle and far edge are each tested
     * against the screen's edges and centre and every other panel's edges and
     * centre, and the nearest line within six pixels pulls the panel onto it.
     * Returns the corrected position and the hit line (or -1).
     */
    private int[] snap(int pos, int size, int screen, boolean xAxis) {
        // A line is a coordinate plus the cross-range where it may be drawn.
        List<int[]> lines = new ArrayList<>(); // {coord, span0, span1}
        // The screen's edges and centre.
        int other = xAxis ? field_146295_m : field_146294_l;
        lines.add(new int[] {0, 0, other});
        lines.add(new int[] {screen, 0, other});
        lines.add(new int[] {screen / 2, 0, other});
        for (Piece o : pieces) {
            // The dragged panel and its linked group are never snap targets, so a group can't snap
            // onto itself. Zero-size boxes (hidden in hub mode or empty) add no lines.
            if (o == dragging || linked.contains(o) || o.box == null || o.box[2] <= 0 || o.box[3] <= 0) {
                continue;
            }
            int edge = xAxis ? o.box[0] : o.box[1];
            int extent = xAxis ? o.box[2] : o.box[3];
            int from = xAxis ? o.box[1] : o.box[0];
            int to = from + (xAxis ? o.box[3] : o.box[2]);
            lines.add(new int[] {edge, from, to});
            lines.add(new int[] {edge + extent, from, to});
            lines.add(new int[] {edge + extent / 2, from, to});
        }
        int best = Integer.MAX_VALUE;
        int line = -1;
        int[] span = null;
        int[] offsets = {0, size, size / 2};
        for (int[] l : lines) {
            for (int off : offsets) {
                int d = l[0] - (pos + off);
                // Nearest line wins. On a tie the first one found stays, so screen lines (added
                // first) beat panel lines, and the near edge beats the far edge and middle. best
                // starts at MAX_VALUE, and any hit within six pixels replaces it.
                if (Math.abs(d) <= 6 && Math.abs(d) < Math.abs(best)) {
                    best = d;
                    line = l[0];
                    span = l;
                }
            }
        }
        if (line < 0) {
            return new int[] {pos, -1};
        }
        // The guide spans both the hit line's range and the held panel's own.
        int mine0 = xAxis ? dragging.box[1] : dragging.box[0];
        int mine1 = mine0 + (xAxis ? dragging.box[3] : dragging.box[2]);
        int[] target = xAxis ? guideSpanX : guideSpanY;
        // The guide runs 2 px past whichever reaches further: the hit line's range or the held
        // panel's own.
        target[0] = Math.min(span[1], mine0) - 2;
        target[1] = Math.max(span[2], mine1) + 2;
        // Example: pos 97, size 40, another panel's edge at 140. The far edge at 137 is 3 px off,
        // so the result is {100, 140}.
        return new int[] {pos + best, line};
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_146281_b() {
        // Drags, toggles and resizes write the config live. The file is written here, and on each
        // preset click.
        game.saveConfig();
    }
}
