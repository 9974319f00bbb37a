/*
 * Draws a one-line HUD panel with the player's latency from SelfPing, colored through StatColors.
 * The panel is sized from the scaled font width and has a fixed unscaled height of 16. draw needs
 * both ping toggles on and a positive reading; drawDemo uses 42 ms when no reading is known and
 * returns the rectangle it covers.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

/** HUD panel showing your own latency as measured by {@link SelfPing}. */
final class PingHud {

    private static final int PAD = 4;

    private final LookoutConfig config;

    PingHud(LookoutConfig config) {
        this.config = config;
    }

    void draw(int screenW, int screenH) {
        // A reading of zero or less counts as not yet measured, so the panel stays hidden.
        if (!config.showPing || !config.pingPanel || SelfPing.ms() <= 0) {
            return;
        }
        int[] at = position(screenW, screenH, line(SelfPing.ms()));
        drawAt(at[0], at[1], line(SelfPing.ms()));
    }

    /** Drawn with a sample value when no ping is known yet. */
    int[] drawDemo(int screenW, int screenH) {
        String line = line(SelfPing.ms() > 0 ? SelfPing.ms() : 42);
        int[] at = position(screenW, screenH, line);
        drawAt(at[0], at[1], line);
        return new int[]{at[0], at[1], width(line), height()};
    }

    private void drawAt(int x, int y, String line) {
        FontRenderer font = CleanFont.of("ping");
        float scale = config.pingScale / 100f;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(scale, scale, 1);
        // 16 unscaled pixels fit one text line plus padding; height() scales the same constant, so
        // placement matches the drawn box.
        Draw.panel(font.func_78256_a(line) + PAD * 2, 16,
                config.hudCornerRadius, config.theme().tint, config.hudOpacity);
        Draw.hud(font, line, PAD, PAD, -1, config.textShadow);
        GlStateManager.func_179121_F();
    }

    /** At the left edge a third of the way down by default; a set position is kept on screen. */
    int[] position(int screenW, int screenH, String line) {
        int w = width(line);
        int h = height();
        int x = config.pingX < 0 ? 4 : Math.min(config.pingX, screenW - w);
        // Example: on a screen 240 high the default y is 80; on screens under 12 high it is still
        // 4.
        int y = config.pingY < 0 ? Math.max(4, screenH / 3) : Math.min(config.pingY, screenH - h);
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }

    int width(String line) {
        // Example: a 60-pixel line at scale 150 gives (60 + 8) * 1.5 = 102.
        return Math.round((CleanFont.of("ping").func_78256_a(line) + PAD * 2)
                * config.pingScale / 100f);
    }

    int height() {
        return Math.round(16 * config.pingScale / 100f);
    }

    static String line(int ms) {
        // StatColors picks the color code from the ms value, so the number's color changes with
        // the latency.
        return "§7" + I18n.t("column.PING") + " " + "§" + StatColors.ping(ms) + ms + " ms";
    }
}
