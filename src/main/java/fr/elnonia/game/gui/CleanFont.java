package fr.elnonia.game.gui;

import fr.elnonia.core.config.LookoutConfig;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * A replacement {@link FontRenderer}: when enabled, Latin-1 text is rasterized
 * by the JVM from scalable Inter fonts into an anti-aliased glyph atlas, and
 * everything else (any glyph the atlas lacks) falls through to the vanilla
 * renderer. '§' formatting codes are interpreted here.
 *
 * Glyphs are scaled by 8.9 / em so that the text keeps the same size on the
 * Minecraft GUI grid whatever the atlas resolution. The atlas resolution
 * follows the GUI scale factor and is rebuilt only when that factor changes.
 */
public final class CleanFont extends FontRenderer {

    /** Per-panel settings consulted by {@link #of(String)}. */
    public static LookoutConfig config;

    /** When false, {@link #get()} returns the vanilla font renderer. */
    public static boolean enabled = false;

    /** The mod's own panels go through this renderer when their config allows it. */
    public static FontRenderer of(String panel) {
        Minecraft mc = Minecraft.func_71410_x();
        if (config != null && config.inter(panel)) {
            boolean was = enabled;
            enabled = true;
            // The flag is forced on only for this call and restored in finally, even if get()
            // throws.
            try { return get(); } finally { enabled = was; }
        }
        return mc.field_71466_p;
    }

    private static CleanFont instance;
    private static boolean failed;

    public static FontRenderer get() {
        Minecraft mc = Minecraft.func_71410_x();
        // failed is never reset. After one failed construction, every later call returns vanilla.
        if (!enabled || failed) return mc.field_71466_p;
        if (instance == null) {
            // Throwable is caught so a missing or unreadable font file falls back to vanilla
            // instead of propagating.
            try { instance = new CleanFont(mc); }
            catch (Throwable t) { failed = true; return mc.field_71466_p; }
        }
        return instance;
    }

    /** Font size in native GUI pixels. */
    private static final float SIZE = 8.9f;
    private static final float TRACK = 0.12f; // extra spacing added to every glyph advance
    private static final float BASELINE = 7.0f; // native baseline

    private final FontRenderer vanilla;
    private final Font regularFont, boldFont;
    private Face regular, bold;
    /**
     * -1 matches no scale factor, so the first faces() call always builds.
     */
    private int madeFor = -1;

    private CleanFont(Minecraft mc) throws Exception {
        super(mc.field_71474_y, new ResourceLocation("textures/font/ascii.png"), mc.func_110434_K(), false);
        vanilla = mc.field_71466_p;
        regularFont = load("Inter-Regular.ttf");
        boldFont = load("Inter-SemiBold.ttf");
        // Line height of 9, also used as the step between wrapped lines.
        field_78288_b = 9;
        faces();
    }

    private static Font load(String file) throws Exception {
        try (InputStream in = CleanFont.class.getResourceAsStream("/fr/elnonia/game/font/" + file)) {
            // getResourceAsStream gives null for a missing file, and the exception sends get() to
            // the vanilla fallback.
            if (in == null) throw new IllegalStateException("missing " + file);
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    private static int guiScale() {
        Minecraft mc = Minecraft.func_71410_x();
        // A setting of 0 means no cap, so it stands in as 1000.
        int scale = mc.field_71474_y.field_74335_Z == 0 ? 1000 : mc.field_71474_y.field_74335_Z;
        int f = 1;
        while (f < scale && mc.field_71443_c / (f + 1) >= 320 && mc.field_71440_d / (f + 1) >= 240) f++;
        return f;
    }

    /**
     * Builds the Regular/Bold faces for the current GUI scale factor (at least
     * 2). Nothing is rebuilt while the factor stays the same.
     */
    private void faces() {
        // The floor of 2 keeps the atlas at least double resolution even at GUI scale 1.
        int sf = Math.max(2, guiScale());
        if (sf == madeFor) return;

        // Atlases are rendered with a 1.25x margin over the on-screen size.
        try {
            // em is round(8.9 * sf * 1.25). sf 2 gives 22 and sf 4 gives 45, so k is about 0.198
            // at factor 4.
            Face r = new Face(regularFont, Math.round(SIZE * sf * 1.25f));
            Face b = new Face(boldFont, Math.round(SIZE * sf * 1.25f));
            // Old textures are freed only after both new faces exist. A failure in either leaves
            // the previous pair and madeFor untouched.
            if (regular != null) regular.free();
            if (bold != null) bold.free();
            regular = r;
            bold = b;
            madeFor = sf;
        } catch (RuntimeException e) {
            // Keep the previous faces if a rebuild fails; fail only on the first build.
            if (regular == null) throw e;
        }
    }

    /** One font weight rasterized into an atlas; the texture is uploaded on first use. */
    private static final class Face {
        final float k; // native size = atlas pixels * k
        final float[] adv = new float[256];
        final int[] gx = new int[256], gy = new int[256], gw = new int[256], gh = new int[256];
        final boolean[] has = new boolean[256];
        final int ascent, texW, texH;
        BufferedImage image;
        int tex = -1;

        Face(Font base, int em) {
            this.k = SIZE / em;
            Font font = base.deriveFont((float) em);

            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D pg = probe.createGraphics();
            hints(pg);
            pg.setFont(font);
            FontMetrics fm = pg.getFontMetrics();

            ascent = fm.getAscent();
            // The 4 extra rows give a 2-pixel margin above and below each glyph. Widths get 6
            // extra columns, of which drawing offsets 2 on the left.
            int cellH = fm.getAscent() + fm.getDescent() + 4;
            texW = 1024;

            // Pack the printable Latin-1 glyphs left to right, top to bottom.
            int x = 0, y = 0;
            for (int c = 32; c < 256; c++) {
                if (c >= 127 && c < 160) continue; // DEL and C1 control characters
                if (!font.canDisplay((char) c)) continue;
                int w = (int) Math.ceil(font.getStringBounds(String.valueOf((char) c),
                        pg.getFontRenderContext()).getWidth()) + 6;
                if (x + w > texW) { x = 0; y += cellH; }
                has[c] = true;
                gx[c] = x; gy[c] = y; gw[c] = w; gh[c] = cellH;
                adv[c] = (float) font.getStringBounds(String.valueOf((char) c), pg.getFontRenderContext()).getWidth();
                x += w;
            }
            pg.dispose();

            // Atlas height is the next power of two reaching the bottom of the last row, so a last
            // row ending at 150 gives 256.
            int h = 1;
            while (h < y + cellH) h <<= 1;
            this.texH = h;

            image = new BufferedImage(texW, texH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Src replaces pixels instead of blending, so the whole atlas, gaps included, starts
            // fully transparent.
            g.setComposite(AlphaComposite.Src); // clean transparency, including gaps
            g.setColor(new Color(255, 255, 255, 0));
            g.fillRect(0, 0, texW, texH);
            g.setComposite(AlphaComposite.SrcOver);
            hints(g);
            g.setFont(font);
            // White glyphs let the vertex color alone decide the final color.
            g.setColor(Color.WHITE); // the quad tints: one shape for every color
            for (int c = 32; c < 256; c++) {
                if (!has[c]) continue;
                g.drawString(String.valueOf((char) c), gx[c] + 2, gy[c] + 2 + ascent);
            }
            g.dispose();
        }

        private static void hints(Graphics2D g) {
            // Greyscale anti-aliasing with fractional metrics.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        }

        int texture() {
            if (tex < 0) {
                tex = TextureUtil.func_110996_a();
                TextureUtil.func_110989_a(tex, image, true, true);
                image = null; // the CPU copy is no longer needed once uploaded
            }
            return tex;
        }

        float advance(char c) {
            // This is the advance in GUI pixels. With em 22 (k about 0.405), a glyph 10 atlas
            // pixels wide advances 4.05 + 0.12 = 4.17.
            return adv[c] * k + TRACK;
        }

        void free() {
            if (tex >= 0) TextureUtil.func_147942_a(tex);
            tex = -1;
        }
    }

    private boolean ours(char c, Face f) {
        // c < 256 keeps the index inside the 256-entry tables; anything above goes to vanilla.
        return c < 256 && f.has[c];
    }

    private float width(String text) {
        if (text == null) return 0;
        float w = 0;
        boolean isBold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing section sign with no code after it is measured as an ordinary character.
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') isBold = true;
                else if (code == 'r' || "0123456789abcdef".indexOf(code) >= 0) isBold = false;
                continue;
            }
            Face f = isBold ? bold : regular;
            if (ours(c, f)) w += f.advance(c);
            else w += vanilla.func_78263_a(c) + (isBold ? 1 : 0); // vanilla's bold convention
        }
        return w;
    }

    @Override public int func_78256_a(String text) {
        // Rounded up so the sum of fractional advances is never under-reported.
        return (int) Math.ceil(width(text));
    }

    @Override public int func_78263_a(char c) {
        if (c == '\u00a7') return -1;
        // Single-character width uses the regular face only, rounded to the nearest pixel, so it
        // can differ from func_78256_a on the same text.
        return ours(c, regular) ? Math.round(regular.advance(c)) : vanilla.func_78263_a(c);
    }

    @Override public int func_78276_b(String text, int x, int y, int color) {
        return func_175065_a(text, x, y, color, false);
    }

    @Override public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    @Override public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        // Any color with alpha below 4 is made opaque, so a plain 0xRRGGBB such as 0xFFFFFF draws
        // as 0xFFFFFFFF.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000; // vanilla convention
        if (shadow) {
            // The shadow is the text at 1/4 intensity, slightly offset, drawn first.
            draw(text, x + 0.6f, y + 0.6f, ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000), true);
        }
        return (int) Math.ceil(draw(text, x, y, color, false));
    }

    /** Vanilla-style wrapping, measured with this font's widths. */
    public void func_78279_b(String text, int x, int y, int wrapWidth, int color) {
        for (String line : func_78271_c(text, wrapWidth)) {
            func_78276_b(line, x, y, color);
            y += field_78288_b;
        }
    }

    private static int codeColor(int i, boolean shadow) {
        // Bit 3 adds 85 to every channel, and bits 2, 1 and 0 add 170 to red, green and blue.
        // Index 14 gives 0xFFFF55, and index 6 becomes 0xFFAA00 after the gold adjustment.
        int j = (i >> 3 & 1) * 85;
        int r = (i >> 2 & 1) * 170 + j;
        int g = (i >> 1 & 1) * 170 + j;
        int b = (i & 1) * 170 + j;
        if (i == 6) r += 85; // vanilla gold
        if (shadow) {
            r /= 4;
            g /= 4;
            b /= 4;
        }
        return r << 16 | g << 8 | b;
    }

    private float draw(String text, float x, float y, int color, boolean shadow) {
        faces();
        // The caller's alpha applies throughout; color codes replace only the RGB.
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        boolean isBold = false, strike = false, under = false;
        Face face = regular;
        List<float[]> lines = new ArrayList<>(); // strikethroughs/underlines collected, drawn once all glyphs are down

        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        boolean open = false;

        GlStateManager.func_179098_w();
        GlStateManager.func_179147_l();
        // For color, 770/771 are GL_SRC_ALPHA/GL_ONE_MINUS_SRC_ALPHA; for alpha, 1/0 are
        // GL_ONE/GL_ZERO.
        GlStateManager.func_179120_a(770, 771, 1, 0);
        // A very low alpha threshold (GL_GREATER 0.004) keeps the faint
        // anti-aliased glyph edges that the default 0.1 cut would drop.
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.004f);

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                int idx = "0123456789abcdef".indexOf(code);
                // As in width(), a color code clears bold, and here it also clears strikethrough
                // and underline.
                if (idx >= 0) { rgb = codeColor(idx, shadow); strike = under = isBold = false; }
                else if (code == 'l') isBold = true;
                else if (code == 'm') strike = true;
                else if (code == 'n') under = true;
                else if (code == 'r') { rgb = color & 0xFFFFFF; strike = under = isBold = false; }
                continue;
            }

            Face f = isBold ? bold : regular;
            float w;
            if (ours(c, f)) {
                // One quad batch stays open across consecutive glyphs of the same face. Switching
                // face or falling back to vanilla flushes it, so the texture is bound once per
                // run.
                if (!open || f != face) {
                    if (open) t.func_78381_a();
                    face = f;
                    GlStateManager.func_179144_i(f.texture());
                    wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181709_i);
                    open = true;
                }
                float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
                float a = alpha / 255f;

                // The quad covers the whole atlas cell, including the 2px
                // margin left around each glyph, with the glyph's ascent
                // aligned on the native baseline.
                float x0 = x - 2 * f.k;
                // This puts the glyph baseline, which sits ascent + 2 atlas pixels down the cell,
                // on y + BASELINE.
                float y0 = y + BASELINE - (f.ascent + 2) * f.k;
                float x1 = x0 + f.gw[c] * f.k;
                float y1 = y0 + f.gh[c] * f.k;
                float u0 = f.gx[c] / (float) f.texW, v0 = f.gy[c] / (float) f.texH;
                float u1 = (f.gx[c] + f.gw[c]) / (float) f.texW, v1 = (f.gy[c] + f.gh[c]) / (float) f.texH;
                // Corners go bottom-left, bottom-right, top-right, top-left.
                wr.func_181662_b(x0, y1, 0).func_181673_a(u0, v1).func_181666_a(r, g, b, a).func_181675_d();
                wr.func_181662_b(x1, y1, 0).func_181673_a(u1, v1).func_181666_a(r, g, b, a).func_181675_d();
                wr.func_181662_b(x1, y0, 0).func_181673_a(u1, v0).func_181666_a(r, g, b, a).func_181675_d();
                wr.func_181662_b(x0, y0, 0).func_181673_a(u0, v0).func_181666_a(r, g, b, a).func_181675_d();

                w = f.advance(c);
            } else {
                if (open) {
                    t.func_78381_a();
                    open = false;
                }
                // Characters missing from the atlas are drawn by the vanilla renderer.
                String s = (isBold ? "\u00a7l" : "") + c;
                vanilla.func_175065_a(s, x, y, (alpha << 24) | rgb, false);
                w = vanilla.func_78256_a(s);
                GlStateManager.func_179147_l(); // re-enable blending after the vanilla renderer
            }

            // rgb is kept in a float slot. Values up to 0xFFFFFF fit in 24 bits, so the cast back
            // to int at drawing time is exact.
            if (strike) lines.add(new float[]{ x, y + 3.5f, x + w, y + 4.5f, rgb }); // middle band
            if (under) lines.add(new float[]{ x, y + BASELINE + 1, x + w, y + BASELINE + 2, rgb }); // below the baseline
            x += w;
        }

        if (open) t.func_78381_a();

        // Lines are drawn after the glyph batch is flushed, with the caller's alpha put back on
        // the stored RGB.
        for (float[] l : lines) Draw.fillF(l[0], l[1], l[2], l[3], (alpha << 24) | (int) l[4]);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179092_a(516, 0.1f); // back to the default alpha threshold
        return x;
    }
}
