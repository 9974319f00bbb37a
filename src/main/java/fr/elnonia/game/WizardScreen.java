/*
 * Runs a first-run setup panel with five pages (language, accent, theme, a tags explanation,
 * account linking) and then a closing page, writing each choice straight into the shared config
 * held by the game object. Setup picks one button width and a uniform scale. Drawing and click
 * handling both divide the mouse position by that scale and rebuild the same rectangles through
 * the shared box helpers, so what is drawn and what is clickable line up. A per-tick check polls
 * the link status while the linking page is shown. Whenever the screen closes, the wizard is
 * marked done and the config is saved.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/** A short first-run wizard: language, accent, theme, tags and account linking, then an optional hand-off to the settings tutorial. */
final class WizardScreen extends GuiScreen {
    /**
     * Sizes are in scaled layout units. DONE is the index of the closing page, so steps 0 to 4 are
     * the setting pages.
     */
    private static final int PANEL_W = 340, PANEL_H = 214, STEPS = 5, DONE = 5;
    /**
     * Order sets the three-column grid position, so "auto" is always the top-left option.
     */
    private static final String[] LANGUAGES = {
            "auto", "en", "fr", "es", "de", "pt", "ko", "ja", "zh"};
    private static final int BUTTON_H = 16;

    /**
     * Source of the config, language and accent application, link checks and config saving.
     */
    private final LookoutGame game;
    /**
     * Values 0 to 4 pick a setting page, and any other value draws the closing page. Button logic
     * tests for exactly DONE.
     */
    private int step;
    /**
     * Shared by every button in the bottom row and recomputed on each setup.
     */
    private int buttonW = 72;
    /**
     * Panel origin and height in scaled space. panelH is always PANEL_H.
     */
    private int px, py, panelH;
    /**
     * Hides the progress bar, Back and Skip, and makes the primary button close the wizard.
     */
    private boolean linkOnly;
    private float scale = 1f;
    /**
     * Null until the first answer arrives; TRUE stops the polling in the tick handler.
     */
    private Boolean linkedNow;
    /**
     * opened switches the status line to the waiting animation after the link page is opened;
     * asking blocks a second check while one is pending.
     */
    private boolean opened, asking;
    /**
     * Counts ticks only after the first answer, to space out later checks.
     */
    private int ticks;

    WizardScreen(LookoutGame game) {
        this.game = game;
    }

    /** The account-linking step on its own. */
    static WizardScreen linkStep(LookoutGame game) {
        // Starts directly on the linking page. linkOnly keeps the user from stepping to other
        // pages.
        WizardScreen w = new WizardScreen(game);
        w.step = 4;
        w.linkOnly = true;
        return w;
    }

    private LookoutConfig config() {
        return game.config();
    }

    @Override
    public void func_73866_w_() {
        // Reset first so the width can shrink again after a language change. The result is the
        // widest label plus 14, never below 72.
        buttonW = 72;
        for (String b : new String[]{"wizard.next", "wizard.back", "wizard.finish", "wizard.tour"})
            buttonW = Math.max(buttonW, CleanFont.get().func_78256_a(I18n.t(b)) + 14);
        // Scale the panel (uniformly) so it never crowds the window edges.
        scale = Math.min(1f, Math.min((field_146294_l - 8) / (float) PANEL_W,
                (field_146295_m - 8) / (float) PANEL_H));
        panelH = PANEL_H;
        // Centers in scaled space, which is the window size divided by scale. Example: a 300x200
        // window gives scale min(292/340, 192/214) ≈ 0.859, then 300/0.859 ≈ 349, so px = (349 -
        // 340) / 2 = 4.
        px = ((int) (field_146294_l / scale) - PANEL_W) / 2;
        py = ((int) (field_146295_m / scale) - panelH) / 2;
    }

    @Override
    public void func_73863_a(int screenX, int screenY, float partialTicks) {
        // Drawn before the scale transform so the dim backdrop covers the whole window.
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x80000000);
        int mx = (int) (screenX / scale), my = (int) (screenY / scale); // layout in scaled space
        // The matrix push here is paired with the pop at the end; everything between is drawn at
        // the panel scale.
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(scale, scale, 1f);

        Draw.roundedRect(px, py, px + PANEL_W, py + panelH, 6, Draw.SURFACE_SOLID);
        Logo.drawMark(px + 14, py + 9, 2);
        CleanFont.get().func_175065_a("§l" + I18n.t("wizard.title"), px + 14 + Logo.MARK_WIDTH * 2 + 8,
                py + 14, 0xFFE4E4E7, false);
        // Shows "step N of 5" with N counted from 1. It is hidden on the closing page and in
        // link-only mode.
        if (step < DONE && !linkOnly) {
            CleanFont.get().func_175065_a(I18n.t("wizard.step", step + 1, DONE), px + 14 + Logo.MARK_WIDTH * 2 + 8,
                    py + 26, 0xFF8A8A93, false);
            drawProgress();
        }

        int bodyY = py + 50;
        switch (step) {
            case 0:
                drawLanguage(bodyY, mx, my);
                break;
            case 1:
                drawAccents(bodyY, mx, my);
                break;
            case 2:
                drawThemes(bodyY, mx, my);
                break;
            case 3:
                drawText(I18n.t("wizard.tags"), I18n.t("wizard.tags_text"), bodyY);
                break;
            case 4:
                drawLink(bodyY, mx, my);
                break;
            default:
                drawText(I18n.t("wizard.done"), I18n.t("wizard.done_text") + " " + I18n.t("wizard.tour_text"),
                        bodyY);
                break;
        }

        // Bottom button row, 10 units above the panel's lower edge. The click handler recomputes
        // the same value.
        int by = py + panelH - BUTTON_H - 10;
        if (step > 0 && step < DONE && !linkOnly) button(I18n.t("wizard.back"), px + 12, by, mx, my, false);
        if (step < DONE && !linkOnly) linkButton(I18n.t("wizard.skip"), mx, my, by);
        // On the closing page Finish sits just left of the primary button, which there starts the
        // tour.
        if (step == DONE) button(I18n.t("wizard.finish"), px + PANEL_W - 12 - buttonW * 2 - 6, by, mx, my, false);
        button(linkOnly ? I18n.t("wizard.finish") : (step < DONE ? I18n.t("wizard.next") : I18n.t("wizard.tour")),
                px + PANEL_W - 12 - buttonW, by, mx, my, true);
        GlStateManager.func_179121_F();
    }

    private void drawProgress() {
        for (int i = 0; i < DONE; i++) {
            // Bars are right-aligned, 18 apart and 14 wide. i = 0 gives px + 340 - 14 - 90 = px +
            // 236. Bars up to and including the current step are filled with the accent.
            int dx = px + PANEL_W - 14 - (DONE - i) * 18;
            Draw.roundedRect(dx, py + 17, dx + 14, py + 20, 1, i <= step ? Draw.ACCENT : 0xFF36363D);
        }
    }

    private void heading(String text, int y) {
        CleanFont.get().func_175065_a(text, px + 14, y, 0xFFE4E4E7, false);
    }

    private void drawLanguage(int y, int mx, int my) {
        heading(I18n.t("wizard.language"), y);
        for (int i = 0; i < LANGUAGES.length; i++) {
            int[] r = languageRect(i, y);
            boolean sel = LANGUAGES[i].equals(config().language);
            option(I18n.t("lang." + LANGUAGES[i]), r[0], r[1], r[2], 20, sel, Draw.inside(mx, my, r[0], r[1], r[2], 20));
        }
    }

    /**
     * Three columns of 100 wide with 6 gaps, rows 24 apart. Index 4 lands at column 1, row 1,
     * which is x = px + 120 and y = y + 40. The rectangles never overlap.
     */
    private int[] languageRect(int i, int y) {
        int w = 100;
        return new int[]{px + 14 + (i % 3) * (w + 6), y + 16 + (i / 3) * 24, w};
    }

    private void drawAccents(int y, int mx, int my) {
        String title = I18n.t("wizard.accent");
        heading(title, y);
        Accent[] presets = presets();
        // Starts as the current accent, so with nothing hovered the label names the selected one.
        Accent hovered = Accent.current();
        for (int i = 0; i < presets.length; i++) {
            int[] b = accentBox(i, y);
            boolean sel = Accent.current() == presets[i];
            boolean hover = Draw.inside(mx, my, b[0], b[1], b[2], b[3]);
            if (hover) hovered = presets[i];
            // The outer ring is white when selected, lighter when hovered. The inner box and
            // swatch are inset by 3.
            Draw.roundedRect(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, 4, sel ? 0xFFFFFFFF : hover ? 0xFF26262C : 0xFF1E1E23);
            Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, 0xFF1B1B20);
            Draw.roundedRect(b[0] + 3, b[1] + 3, b[0] + b[2] - 3, b[1] + b[3] - 3, 2, presets[i].argb());
        }
        // Name the chosen accent (or the one you'd pick by hovering) beside the heading.
        if (hovered != Accent.CUSTOM)
            CleanFont.get().func_175065_a(I18n.t("accent." + hovered.name()),
                    px + 14 + CleanFont.get().func_78256_a(title) + 8, y, hovered.argb(), false);
        String note = I18n.t("wizard.accent_note");
        // Placed at a fixed y + 74, below two 28-unit rows of boxes.
        CleanFont.get().func_175065_a(note, px + 14, y + 14 + 56 + 4, 0xFF8A8A93, false);
    }

    private static Accent[] presets() {
        // Drops the last enum constant, so Accent must keep CUSTOM at the end for this to exclude
        // it.
        return Arrays.copyOf(Accent.values(), Accent.values().length - 1); // all but CUSTOM
    }

    private int[] accentBox(int i, int y) {
        int w = 57;
        // Five columns of 57 wide with 6 gaps, boxes 22 tall, rows 28 apart. Index 7 lands at
        // column 2, row 1, which is x = px + 140 and y = y + 42.
        return new int[]{px + 14 + (i % 5) * (w + 6), y + 14 + (i / 5) * 28, w, 22};
    }

    private void drawThemes(int y, int mx, int my) {
        heading(I18n.t("wizard.theme"), y);
        Theme[] themes = Theme.values();
        for (int i = 0; i < themes.length; i++) {
            int[] b = themeBox(i, y);
            Theme t = themes[i];
            boolean sel = config().theme() == t, hover = Draw.inside(mx, my, b[0], b[1], b[2], b[3]);
            Draw.roundedRect(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, 4, sel ? Draw.ACCENT : hover ? 0xFF26262C : 0xFF1E1E23);
            Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, 0xFF4A5A3A);
            // Centers a 70-wide sample tab and draws it with the theme's own radius, tint,
            // opacity, header colour and shadow. The sample text is fixed.
            int tx = b[0] + (b[2] - 70) / 2;
            Draw.roundedRect(tx, b[1] + 5, tx + 70, b[1] + 29, t.cornerRadius, Draw.tinted(t.tint, t.tabOpacity));
            Draw.text(CleanFont.get(), "FKDR  WLR", tx + 6, b[1] + 8, 0xFF000000 | t.header, t.textShadow);
            Draw.text(CleanFont.get(), "§c4.60  §e1.90", tx + 6, b[1] + 18, 0xFFFFFFFF, t.textShadow);
            String name = I18n.t("theme." + t.name());
            Draw.text(CleanFont.get(), name, b[0] + (b[2] - CleanFont.get().func_78256_a(name)) / 2, b[1] + b[3] - 12, 0xFFFFFFFF, true);
        }
    }

    private int[] themeBox(int i, int y) {
        int w = 152, h = 46;
        // Two columns: 14 + 152 + 8 + 152 = 326, which stays inside the 340 panel with a 14
        // margin.
        return new int[]{px + 14 + (i % 2) * (w + 8), y + 14 + (i / 2) * (h + 6), w, h};
    }

    private void drawText(String head, String body, int y) {
        heading(head, y);
        // Wraps to the panel width minus 14 margins on each side. Lines are 11 apart, starting 18
        // below the heading.
        List<String> lines = CleanFont.get().func_78271_c(body, PANEL_W - 28);
        for (int i = 0; i < lines.size(); i++)
            CleanFont.get().func_175065_a(lines.get(i), px + 14, y + 18 + i * 11, 0xFF8A8A93, false);
    }

    /** Link step: a button that opens the link page, plus a live status line. */
    private void drawLink(int y, int mx, int my) {
        drawText(I18n.t("wizard.link"), I18n.t("wizard.link_text"), y);
        int[] b = linkBox(y);
        boolean hover = Draw.inside(mx, my, b[0], b[1], b[2], b[3]);
        Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, Draw.ACCENT);
        if (hover) Draw.roundedRect(b[0], b[1], b[0] + b[2], b[1] + b[3], 3, 0x30FFFFFF);
        String label = I18n.t("wizard.link_button");
        CleanFont.get().func_175065_a(label, b[0] + (b[2] - CleanFont.get().func_78256_a(label)) / 2,
                b[1] + 5, Draw.ACCENT_INK, false);
        String status;
        // Three states: linked (with the player's name), waiting after the page was opened, or
        // instructions. A missing player gives an empty name.
        if (Boolean.TRUE.equals(linkedNow))
            status = "§a✔ " + I18n.t("wizard.link_done", field_146297_k.field_71439_g == null ? "" : field_146297_k.field_71439_g.func_70005_c_());
        else if (opened)
            status = "§7" + I18n.t("link.waiting") + "...".substring(0, (int) (System.currentTimeMillis() / 400 % 4));
        else
            status = "§7" + I18n.t("wizard.link_how", field_146297_k.field_71439_g == null ? "" : field_146297_k.field_71439_g.func_70005_c_());
        int sy = b[1] + b[3] + 6;
        for (String line : CleanFont.get().func_78271_c(status, PANEL_W - 28)) {
            CleanFont.get().func_175065_a(line, px + 14, sy, 0xFFFFFFFF, false);
            sy += 10;
        }
    }

    @Override
    public void func_73876_c() {
        // Not done linking yet? Check back while this step is on screen; stop once linked.
        if (step != 4 || Boolean.TRUE.equals(linkedNow) || asking) return;
        // With no answer yet, the check runs at once without counting ticks. After that it runs
        // every 40th tick.
        if (linkedNow != null && ++ticks % 40 != 0) return; // first check right away, then every 40 ticks
        asking = true;
        // Clears asking when the answer arrives. A null answer counts as not linked, so polling
        // goes on.
        game.checkLinked(res -> {
            asking = false;
            linkedNow = res == null ? Boolean.FALSE : res;
        });
    }

    private int[] linkBox(int y) {
        // Matches drawText's layout: 18 for the heading plus 11 per wrapped line, then a 6 gap,
        // hence 24 + lines * 11. The width is at least 120.
        int lines = CleanFont.get().func_78271_c(I18n.t("wizard.link_text"), PANEL_W - 28).size();
        int w = Math.max(120, CleanFont.get().func_78256_a(I18n.t("wizard.link_button")) + 24);
        return new int[]{px + 14, y + 24 + lines * 11, w, 18};
    }

    private void option(String text, int x, int y, int w, int h, boolean selected, boolean hover) {
        // Selected rows get a lighter fill plus a 2-wide accent bar on the left edge.
        Draw.roundedRect(x, y, x + w, y + h, 3, selected ? 0xFF26262C : hover ? 0xFF1E1E23 : 0xFF1B1B20);
        if (selected) Draw.roundedRect(x, y + 5, x + 2, y + h - 5, 1, Draw.ACCENT);
        CleanFont.get().func_175065_a(text, x + 10, y + (h - 8) / 2, selected ? 0xFFE4E4E7 : 0xFF8A8A93, false);
    }

    private void button(String text, int x, int y, int mx, int my, boolean primary) {
        // Takes the hover test from the shared width, so every button's hit area matches the width
        // it is drawn with.
        boolean hover = Draw.inside(mx, my, x, y, buttonW, BUTTON_H);
        int bg = primary ? Draw.ACCENT : hover ? 0xFF26262C : 0xFF1E1E23;
        Draw.roundedRect(x, y, x + buttonW, y + BUTTON_H, 3, bg);
        if (primary && hover) Draw.roundedRect(x, y, x + buttonW, y + BUTTON_H, 3, 0x30FFFFFF);
        Draw.fitted(CleanFont.get(), text, x + 2, y + 4, buttonW - 4,
                primary ? Draw.ACCENT_INK : 0xFFE4E4E7, false, true);
    }

    private int skipX() {
        // Right-aligns the Skip label 12 units left of the primary button.
        return px + PANEL_W - 12 - buttonW - 12 - CleanFont.get().func_78256_a(I18n.t("wizard.skip"));
    }

    private void linkButton(String label, int mx, int my, int by) {
        boolean hover = overSkip(mx, my, by);
        CleanFont.get().func_175065_a(label, skipX(), by + 4, hover ? 0xFFE4E4E7 : 0xFF8A8A93, false);
    }

    private boolean overSkip(int mx, int my, int by) {
        return Draw.inside(mx, my, skipX() - 2, by, CleanFont.get().func_78256_a(I18n.t("wizard.skip")) + 4, BUTTON_H);
    }

    @Override
    protected void func_73864_a(int screenX, int screenY, int button) throws IOException {
        // Only the left mouse button is handled.
        if (button != 0) return;
        int mx = (int) (screenX / scale), my = (int) (screenY / scale); // layout in scaled space
        int by = py + panelH - BUTTON_H - 10;
        // The primary button sits in the same place in every mode. It starts the tour on the
        // closing page and otherwise calls next(), which closes the wizard in link-only mode.
        if (Draw.inside(mx, my, px + PANEL_W - 12 - buttonW, by, buttonW, BUTTON_H)) {
            if (step == DONE) startTour();
            else next();
            return;
        }
        if (step == DONE && Draw.inside(mx, my, px + PANEL_W - 12 - buttonW * 2 - 6, by, buttonW, BUTTON_H)) {
            finish();
            return;
        }
        // Back only moves the step; the values chosen so far stay in the config.
        if (step > 0 && step < DONE && !linkOnly && Draw.inside(mx, my, px + 12, by, buttonW, BUTTON_H)) {
            step--;
            return;
        }
        if (step < DONE && !linkOnly && overSkip(mx, my, by)) {
            finish(); // skip the whole wizard from any step, not just the first
            return;
        }
        // Body clicks reuse the draw helpers' rectangles, so hit areas follow any layout change
        // made there.
        int bodyY = py + 50;
        if (step == 0) {
            for (int i = 0; i < LANGUAGES.length; i++) {
                int[] r = languageRect(i, bodyY);
                // There is no break, but the rectangles don't overlap, so at most one language
                // matches.
                if (Draw.inside(mx, my, r[0], r[1], r[2], 20)) {
                    config().language = LANGUAGES[i];
                    // The language is set in the config first, so applyLanguage reads the new
                    // value.
                    game.applyLanguage();
                }
            }
        } else if (step == 1) {
            Accent[] presets = presets();
            for (int i = 0; i < presets.length; i++) {
                int[] b = accentBox(i, bodyY);
                if (Draw.inside(mx, my, b[0], b[1], b[2], b[3])) game.setAccent(presets[i]);
            }
        } else if (step == 4) {
            int[] b = linkBox(bodyY);
            if (Draw.inside(mx, my, b[0], b[1], b[2], b[3])) {
                // Setting opened changes the status line to the waiting text on the next frame.
                Links.openLinkPage();
                opened = true;
            }
        } else if (step == 2) {
            Theme[] themes = Theme.values();
            for (int i = 0; i < themes.length; i++) {
                int[] b = themeBox(i, bodyY);
                if (Draw.inside(mx, my, b[0], b[1], b[2], b[3])) {
                    // The theme is stored first, then the game is told the tab look changed.
                    config().applyTheme(themes[i]);
                    game.tabChanged();
                }
            }
        }
    }

    /**
     * At DONE this closes the wizard; this is reached by Enter, since a click there starts the
     * tour instead.
     */
    private void next() {
        if (linkOnly) {
            finish();
            return;
        }
        if (step < DONE) step++;
        else finish();
    }

    /** Hand off to the settings screen's tutorial. */
    private void startTour() {
        // Marked done before switching screens, so the tour screen replaces the wizard with the
        // flag already set.
        config().wizardDone = true;
        SettingsScreen settings = new SettingsScreen(game);
        settings.startTutorial();
        field_146297_k.func_147108_a(settings);
    }

    private void finish() {
        config().wizardDone = true;
        // Clears the current screen, closing the wizard. The close handler below then saves.
        field_146297_k.func_147108_a(null);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Escape closes from any page. Enter behaves like the primary button, except that on the
        // closing page it finishes rather than starting the tour.
        if (keyCode == Keyboard.KEY_ESCAPE) finish();
        else if (keyCode == Keyboard.KEY_RETURN) next();
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the wizard is open.
        return false;
    }

    @Override
    public void func_146281_b() {
        config().wizardDone = true; // closing it any way counts as done
        // Counts as seen in link-only mode or once step 4 or later was reached, even if linking
        // never finished.
        if (linkOnly || step >= 4) config().linkStepSeen = true; // the link step has been shown
        game.saveConfig();
    }

    /** Forces the wizard to a specific step. */
    void showStep(int s) {
        // There is no range check. DONE shows the closing page, and other values past 4 draw it
        // too but leave the buttons unmatched.
        step = s;
    }
}
