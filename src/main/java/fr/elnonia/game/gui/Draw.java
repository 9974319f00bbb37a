package fr.elnonia.game.gui;

import fr.elnonia.core.config.Accent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.item.ItemStack;

import org.lwjgl.opengl.GL11;

/**
 * The drawing helpers every screen and panel shares: the accent colours,
 * filled and rounded rectangles, text, and the HUD panel background.
 *
 * Rectangles are given by their corners (x0, y0, x1, y1); hit tests by
 * x, y, width and height.
 */
public final class Draw {

    /** The accent in use, as an opaque ARGB fill. Changed by {@link #useAccent}. */
    public static int ACCENT = Accent.current().argb();

    /** Text colour that reads on an {@link #ACCENT} fill: dark on a light accent, white on a dark one. */
    public static int ACCENT_INK = inkOn(ACCENT);

    /** The opaque dark surface of popups and cards. */
    public static final int SURFACE_SOLID = 0xFF151518;

    private Draw() {
    }

    /** Makes {@code a} the accent in use, for {@link Accent#current()} and the fills here alike. */
    public static void useAccent(Accent a) {
        Accent.use(a);
        ACCENT = Accent.current().argb();
        ACCENT_INK = inkOn(ACCENT);
    }

    private static int inkOn(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Perceived brightness on a 0-255 scale. Above 150 the white text would wash out,
        // so the ink turns near-black. AQUA (0x55FFFF) gives about 204, RED (0xFF5555) about 135.
        int light = (r * 299 + g * 587 + b * 114) / 1000;
        return light > 150 ? 0xFF111114 : 0xFFFFFFFF;
    }

    /** Whether the point lies in the rectangle x, y, w, h (right and bottom edges excluded). */
    public static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A filled rectangle with rounded corners, blended. The radius is clamped to half the
     * shorter side, so a radius of 9 on an 18 by 18 box gives a disc; 0 gives a square.
     */
    public static void roundedRect(int x0, int y0, int x1, int y1, int radius, int argb) {
        if (x1 < x0) { int t = x0; x0 = x1; x1 = t; }
        if (y1 < y0) { int t = y0; y0 = y1; y1 = t; }
        int r = Math.max(0, Math.min(radius, Math.min(x1 - x0, y1 - y0) / 2));
        WorldRenderer wr = begin();
        // The body between the corner rows spans the full width.
        quad(wr, x0, y0 + r, x1, y1 - r, argb);
        // Each corner row is inset by the circle's width at that row's middle, so the rows
        // never overlap and the blend stays even.
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            float inset = Math.round(r - Math.sqrt(r * r - dy * dy));
            quad(wr, x0 + inset, y0 + i, x1 - inset, y0 + i + 1, argb);
            quad(wr, x0 + inset, y1 - i - 1, x1 - inset, y1 - i, argb);
        }
        end();
    }

    /**
     * Clips what follows to a box of a screen drawn at scale k, until GL_SCISSOR_TEST is
     * disabled. The scissor works in framebuffer pixels, so both the GUI scale and k are applied. It
     * counts from the bottom edge, hence the flipped y.
     */
    public static void clip(int x, int y, int w, int h, float k) {
        Minecraft mc = Minecraft.func_71410_x();
        float scale = new ScaledResolution(mc).func_78325_e() * k;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(Math.round(x * scale), Math.round(mc.field_71440_d - (y + h) * scale),
                Math.round(w * scale), Math.round(h * scale));
    }

    /** A filled rectangle at float precision, blended. */
    public static void fillF(float x0, float y0, float x1, float y1, int argb) {
        WorldRenderer wr = begin();
        quad(wr, x0, y0, x1, y1, argb);
        end();
    }

    /** Starts a batch of blended, untextured quads; see {@link #quad} and {@link #end}. */
    static WorldRenderer begin() {
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        WorldRenderer wr = Tessellator.func_178181_a().func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        return wr;
    }

    static void quad(WorldRenderer wr, float x0, float y0, float x1, float y1, int argb) {
        if (x1 <= x0 || y1 <= y0) return;
        float a = (argb >>> 24) / 255f, r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        wr.func_181662_b(x0, y1, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(x1, y1, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(x1, y0, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(x0, y0, 0).func_181666_a(r, g, b, a).func_181675_d();
    }

    static void end() {
        Tessellator.func_178181_a().func_78381_a();
        // Blending stays on: text and marks drawn next expect it.
        GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    /** Text with or without shadow; -1 is white. */
    public static void text(FontRenderer f, String s, int x, int y, int argb, boolean shadow) {
        f.func_175065_a(s, x, y, argb, shadow);
    }

    /** Text on a HUD panel. */
    public static void hud(FontRenderer f, String s, int x, int y, int argb, boolean shadow) {
        text(f, panelText(s), x, y, argb, shadow);
    }

    /** A line as the HUD panels show it; panels show the formatting as written. */
    public static String panelText(String s) {
        return s;
    }

    /**
     * The HUD panel background, w by h at the origin of the current matrix: the theme's tint at
     * the panel's opacity.
     */
    public static void panel(int w, int h, int radius, int tintRgb, int opacityPercent) {
        roundedRect(0, 0, w, h, radius, tinted(tintRgb, opacityPercent));
    }

    /** The ARGB fill of a tint at an opacity: 50 % of 0x0A0A0C gives 0x7F0A0A0C. */
    public static int tinted(int tintRgb, int opacityPercent) {
        int alpha = Math.max(0, Math.min(100, opacityPercent)) * 255 / 100;
        return (alpha << 24) | (tintRgb & 0xFFFFFF);
    }

    /** Starts a frame of panel drawing. Panels keep nothing between frames, so there is nothing to reset. */
    public static void newPanelFrame() {
    }

    /**
     * Text kept within maxW: scaled down about its middle line when too wide, and centred in
     * [x, x + maxW] when {@code center}.
     */
    public static void fitted(FontRenderer f, String s, int x, int y, int maxW, int argb, boolean shadow,
            boolean center) {
        int w = f.func_78256_a(s);
        if (w <= maxW) {
            text(f, s, center ? x + (maxW - w) / 2 : x, y, argb, shadow);
            return;
        }
        float k = maxW / (float) w;
        GlStateManager.func_179094_E();
        // The text is 8 px high; shrinking it by k keeps its middle where it was.
        GlStateManager.func_179109_b(x, y + 4f * (1f - k), 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        f.func_175065_a(s, 0, 0, argb, shadow);
        GlStateManager.func_179121_F();
    }

    /** An item icon (16 px at scale 1) at a float position, restoring the depth, lighting and blend it found. */
    public static void item(ItemStack s, float x, float y, float scale) {
        if (s == null) return;
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(scale, scale, 1f);
        GlStateManager.func_179091_B();
        RenderHelper.func_74520_c();
        GlStateManager.func_179126_j();
        Minecraft.func_71410_x().func_175599_af().func_180450_b(s, 0, 0);
        RenderHelper.func_74518_a();
        GlStateManager.func_179101_C();
        GlStateManager.func_179121_F();
        if (depth) GlStateManager.func_179126_j();
        else GlStateManager.func_179097_i();
        if (lighting) GlStateManager.func_179145_e();
        else GlStateManager.func_179140_f();
        if (blend) GlStateManager.func_179147_l();
        else GlStateManager.func_179084_k();
        GlStateManager.func_179144_i(0);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }
}
