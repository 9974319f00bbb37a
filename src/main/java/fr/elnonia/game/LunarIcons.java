package fr.elnonia.game;

import com.google.common.collect.Ordering;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiPlayerTabOverlay;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Finds the icon a client draws in the tab list next to some players.
 * The client's tab is drawn into an offscreen framebuffer and the rows are
 * read back; a slot whose cells are textured rather than flat holds the
 * icon. The first icon found is copied into a texture so it can be drawn.
 */
final class LunarIcons {

    private LunarIcons() {}

    /** Players whose tab row showed the icon. */
    private static final Set<UUID> SEEN = Collections.synchronizedSet(new HashSet<UUID>());

    /**
     * Each scan is a full offscreen draw and readback, so scans run at most every 2.5 s.
     */
    private static final long EVERY_MS = 2_500L;
    /** Width of the icon, and its offset in a tab row, in GUI pixels. */
    static final int ADVANCE = 9;
    /** Height of the icon, in GUI pixels. */
    private static final int ICON_H = 8;
    /** Textured cells needed before a slot counts as an icon. */
    private static final int MIN_ROUGH = 12;

    private static long lastScan;
    private static Framebuffer fb;
    private static ByteBuffer pixels;
    /**
     * The text status() reports. If a scan throws, it holds the error.
     */
    private static String lastResult = "not scanned yet";
    private static ResourceLocation icon;

    /** Whether the player's tab row showed the icon. */
    static boolean has(UUID uuid) {
        // Nothing counts as seen until an icon has been copied.
        return uuid != null && icon != null && SEEN.contains(uuid);
    }

    static String status() {
        return SEEN.size() + " seen, last scan: " + lastResult;
    }

    /** Draws the copied icon at nine by eight GUI pixels. */
    static void draw(int x, int y) {
        if (icon == null) {
            return;
        }
        Minecraft.func_71410_x().func_110434_K().func_110577_a(icon);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        Gui.func_146110_a(x, y, 0.0F, 0.0F, ADVANCE, ICON_H, 9.0F, 8.0F);
        // Unbinds the texture so later drawing does not pick it up.
        GlStateManager.func_179144_i(0);
    }

    /** Scans at most once every {@link #EVERY_MS}. */
    static void maybeScan(ScaledResolution res) {
        long now = System.currentTimeMillis();
        if (now - lastScan < EVERY_MS) {
            return;
        }
        // Set before scanning, so a scan that fails also waits the full interval before the next
        // try.
        lastScan = now;
        try {
            lastResult = scan(res);
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            lastResult = "failed: " + e;
        }
    }

    /** Draws the tab into an offscreen framebuffer and reads back the rows. */
    private static String scan(ScaledResolution res) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71456_v == null || mc.field_71439_g == null) {
            return "no world";
        }
        int s = res.func_78325_e();
        // At scale 1 a GUI pixel is a single screen pixel, so rough() only compares a pixel with
        // itself and never finds a difference.
        if (s < 2) {
            return "GUI scale 1: the icon cannot be told from text";
        }
        GuiPlayerTabOverlay tab = mc.field_71456_v.func_175181_h();
        Method draw = TabCapture.original(tab);
        if (draw == null) {
            return "no client tab";
        }
        List<NetworkPlayerInfo> order = gameOrder(mc);
        if (order.isEmpty()) {
            return "no players";
        }
        // Columns are added until none holds more than 20 rows. For example, with 45 players, 2
        // columns give 23 rows and 3 columns give 15.
        int n = Math.min(order.size(), 80);
        int rows = n;
        int cols = 1;
        while (rows > 20) {
            rows = (n + ++cols - 1) / cols;
        }
        int width = res.func_78326_a();
        // The first row's top in GUI pixels: 10 plus the header text height.
        int top = 10 + headerHeight(tab, mc, width);
        int w = mc.field_71443_c;
        int h = mc.field_71440_d;
        int bandTop = top * s;
        // The band in screen pixels, clipped at the window bottom. For example, 15 rows at scale 2
        // give 270.
        int bandH = rows * 9 * s;
        if (bandTop + bandH > h) {
            bandH = h - bandTop;
        }
        if (bandH <= 0) {
            return "off screen";
        }
        // Rebuilt only when the window size changes, and the old one is deleted first.
        if (fb == null || fb.field_147621_c != w || fb.field_147618_d != h) {
            if (fb != null) {
                fb.func_147608_a();
            }
            fb = new Framebuffer(w, h, true);
            fb.func_147604_a(0.0F, 0.0F, 0.0F, 0.0F);
        }
        // The buffer grows but never shrinks: 4 bytes per band pixel.
        if (pixels == null || pixels.capacity() < w * bandH * 4) {
            pixels = BufferUtils.createByteBuffer(w * bandH * 4);
        }
        pixels.clear();
        Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        ScoreObjective listObjective = scoreboard.func_96539_a(0);
        try {
            fb.func_147614_f(); // transparent, so "did not paint" is visible at all
            fb.func_147610_a(true);
            GlStateManager.func_179147_l();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            draw.invoke(tab, width, scoreboard, listObjective);
            // GL rows count up from the window bottom, so the band's y is taken from h. indexAt
            // flips it back.
            GL11.glReadPixels(0, h - bandTop - bandH, w, bandH,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            // Drawing always goes back to the main framebuffer with the colour reset, even if the
            // draw throws.
            fb.func_147609_e();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        }
        Band band = new Band(pixels, w, bandH, bandTop, s);
        // The tab's left and right edges, measured along the middle of the first row.
        int midY = top + 4;
        int rectLeft = -1;
        int rectRight = -1;
        // The first and last GUI columns with alpha above 40 on the first row's middle line give
        // the tab's edges.
        for (int gx = 0; gx < width; gx++) {
            if (band.alpha(gx, midY) > 40) {
                if (rectLeft < 0) {
                    rectLeft = gx;
                }
                rectRight = gx;
            }
        }
        if (rectLeft < 0) {
            return "client tab not drawn";
        }
        // One pixel in from each edge. pitch is a column's width plus the 5-pixel gap. For
        // example, total 305 with 3 columns gives (305 - 10) / 3 + 5 = 103.
        int left = rectLeft + 1;
        int total = rectRight - rectLeft - 1;
        int pitch = (total - (cols - 1) * 5) / cols + 5;
        int found = 0;
        for (int r = 0; r < rows; r++) {
            int rowTop = top + r * 9;
            for (int c = 0; c < cols; c++) {
                // Players fill a column top to bottom before the next column, so the last column
                // may be short.
                int i = c * rows + r;
                if (i >= n) {
                    continue;
                }
                int iconX = left + c * pitch + ADVANCE;
                int rough = 0;
                // Of the 72 cells in the icon slot, at least MIN_ROUGH must be rough.
                for (int dx = 0; dx < ADVANCE; dx++) {
                    for (int dy = 0; dy < ICON_H; dy++) {
                        if (band.rough(iconX + dx, rowTop + dy)) {
                            rough++;
                        }
                    }
                }
                if (rough >= MIN_ROUGH) {
                    // Only the first icon found is copied. Later matches only mark their player.
                    if (icon == null) {
                        icon = copyIcon(mc, band, iconX, rowTop);
                    }
                    UUID id = order.get(i).func_178845_a().getId();
                    // Past the cap, a match is still counted in found but is not remembered.
                    if (id != null && SEEN.size() < 5_000) {
                        SEEN.add(id);
                    }
                    found++;
                }
            }
        }
        return found + " icons in " + n + " rows";
    }

    /** The icon as drawn in the tab, with its background made transparent. */
    private static ResourceLocation copyIcon(Minecraft mc, Band band, int gx, int gy) {
        int s = band.s;
        int iw = ADVANCE * s;
        int ih = ICON_H * s;
        // The slot's top-left pixel stands for the background. Pixels within 12 of it in every
        // channel, and pixels off the band, become transparent. All others are made opaque.
        int bg = band.rgbAt(gx * s, gy * s);
        DynamicTexture tex = new DynamicTexture(iw, ih);
        int[] data = tex.func_110565_c();
        for (int y = 0; y < ih; y++) {
            for (int x = 0; x < iw; x++) {
                int rgb = band.rgbAt(gx * s + x, gy * s + y);
                data[y * iw + x] = rgb < 0 || Band.close(rgb, bg, 12)
                    ? 0
                    : 0xFF000000 | rgb;
            }
        }
        tex.func_110564_a();
        return mc.func_110434_K().func_110578_a("lookout_lunar_icon", tex);
    }

    /** The order the rows are drawn in — read out of the tab's own sorter. */
    private static List<NetworkPlayerInfo> gameOrder(Minecraft mc) throws ReflectiveOperationException {
        List<NetworkPlayerInfo> all = new ArrayList<NetworkPlayerInfo>(mc.field_71439_g.field_71174_a.func_175106_d());
        // The sorter field is looked up by type, up the class chain.
        for (Class<?> c = GuiPlayerTabOverlay.class; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) != 0 && Ordering.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Ordering<NetworkPlayerInfo> ordering = (Ordering<NetworkPlayerInfo>) f.get(null);
                    return ordering.sortedCopy(all);
                }
            }
        }
        return all;
    }

    /** The height of the tab's header text, read from the tab's second chat component field. */
    private static int headerHeight(GuiPlayerTabOverlay tab, Minecraft mc, int width) {
        try {
            List<IChatComponent> texts = new ArrayList<IChatComponent>();
            for (Field f : tab.getClass().getDeclaredFields()) {
                if (IChatComponent.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    texts.add((IChatComponent) f.get(tab));
                }
            }
            // Fewer than two such fields, a null second one, or any reflection failure gives a
            // height of 0.
            if (texts.size() < 2 || texts.get(1) == null) {
                return 0;
            }
            int lines = mc.field_71466_p.func_78271_c(texts.get(1).func_150254_d(), width - 50).size();
            // The header text is wrapped at width - 50, and each line takes the font's line
            // height, plus one pixel.
            return lines * mc.field_71466_p.field_78288_b + 1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** The pixels of the tab rows, read back from the framebuffer. */
    private static final class Band {

        final ByteBuffer px;
        final int w;
        final int h;
        final int top;
        final int s;

        Band(ByteBuffer px, int w, int h, int top, int s) {
            this.px = px;
            this.w = w;
            this.h = h;
            this.top = top;
            this.s = s;
        }

        /** RGB at a screen pixel, or -1 off the band. */
        int rgbAt(int x, int y) {
            int i = indexAt(x, y);
            if (i < 0) {
                return -1;
            }
            return (px.get(i) & 0xFF) << 16 | (px.get(i + 1) & 0xFF) << 8 | px.get(i + 2) & 0xFF;
        }

        /** The byte offset of a screen pixel, or -1 off the band; rows are stored bottom-up. */
        private int indexAt(int x, int y) {
            int yy = y - top;
            if (x < 0 || x >= w || yy < 0 || yy >= h) {
                return -1;
            }
            // Row 0 of the buffer is the band's bottom line.
            return ((h - 1 - yy) * w + x) * 4;
        }

        int alpha(int gx, int gy) {
            // Samples the centre screen pixel of a GUI pixel. Off the band, it reads as fully
            // transparent.
            int i = indexAt(gx * s + s / 2, gy * s + s / 2);
            return i < 0 ? 0 : px.get(i + 3) & 0xFF;
        }

        /** Whether the screen pixels of one GUI pixel are not all alike. */
        boolean rough(int gx, int gy) {
            int r0 = rgbAt(gx * s, gy * s);
            if (r0 < 0) {
                return false;
            }
            // Every pixel in the s by s block is compared with the top-left one. A difference
            // above 8 in any channel makes the block rough, and pixels off the band are ignored.
            for (int i = 0; i < s; i++) {
                for (int j = 0; j < s; j++) {
                    int r = rgbAt(gx * s + i, gy * s + j);
                    if (r >= 0 && !close(r, r0, 8)) {
                        return true;
                    }
                }
            }
            return false;
        }

        static boolean close(int a, int b, int tol) {
            // Compares the three low bytes only, at shifts 0, 8 and 16.
            for (int sh = 0; sh <= 16; sh += 8) {
                if (Math.abs(((a >> sh) & 0xFF) - ((b >> sh) & 0xFF)) > tol) {
                    return false;
                }
            }
            return true;
        }
    }
}
