/*
 * Draws the client's own player tab into an offscreen framebuffer by calling a draw method found
 * through reflection, then reads the pixels back into an ARGB image that can be written out as a
 * PNG. save calls capture, and capture calls original to find the draw method. capture returns
 * null when there is no world or GUI, when no matching method exists, or when the call or the
 * readback throws. save turns each of these outcomes into a short message.
 */
package fr.elnonia.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiPlayerTabOverlay;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Draws the client's own tab offscreen, through its original draw method, into a private
 * framebuffer and reads it back as an ARGB image.
 */
final class TabCapture {

    private TabCapture() {
    }

    /** The tab's original draw method: a method ending in "$lookout" taking (int, scoreboard, objective). */
    static Method original(final GuiPlayerTabOverlay tab) {
        Class<?> c = tab.getClass();
        // Walks from the runtime class up through its superclasses, so a matching method declared
        // on a parent is also found. The first match wins, and only the first parameter's type is
        // checked.
        while (c != null && c != Object.class) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getName().endsWith("$lookout") && m.getParameterCount() == 3
                        && m.getParameterTypes()[0] == int.class) {
                    // setAccessible lets a private method be invoked from outside its class.
                    m.setAccessible(true);
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /** The client's tab as an image, or null when it is not drawn here or cannot be read. */
    static BufferedImage capture(final ScaledResolution res) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71456_v == null) return null;
        final GuiPlayerTabOverlay tab = mc.field_71456_v.func_175181_h();
        final Method draw = original(tab);
        if (draw == null) return null;
        final Scoreboard scoreboard = mc.field_71441_e.func_96441_U();
        final ScoreObjective listObjective = scoreboard.func_96539_a(0);
        final int w = mc.field_71443_c;
        final int h = mc.field_71440_d;
        // The buffer uses the window's pixel size, not the scaled GUI size, so the readback below
        // covers every pixel.
        final Framebuffer fb = new Framebuffer(w, h, true);
        try {
            fb.func_147604_a(0, 0, 0, 0);
            fb.func_147614_f();
            fb.func_147610_a(true);
            GlStateManager.func_179147_l();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            // The first argument is the scaled width from res. The objective passed is the one the
            // scoreboard returns for slot 0.
            draw.invoke(tab, res.func_78326_a(), scoreboard, listObjective);

            // Four bytes per pixel. A 1920x1080 window needs 8,294,400 bytes.
            final ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // OpenGL rows run bottom-up; flip them into the image.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // With w=1920 and h=1080, image row y=0 reads GL row 1079, so i starts at
                    // 1079*1920*4 = 8,286,720.
                    final int i = ((h - 1 - y) * w + x) * 4;
                    final int r = pixels.get(i) & 0xff;
                    final int g = pixels.get(i + 1) & 0xff;
                    final int b = pixels.get(i + 2) & 0xff;
                    final int a = pixels.get(i + 3) & 0xff;
                    // Packs the RGBA bytes into the ARGB int that TYPE_INT_ARGB expects, with
                    // alpha in the top byte.
                    image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            return image;
        } catch (ReflectiveOperationException e) {
            System.err.println("[Lookout] tab capture failed: " + e);
            return null;
        } catch (RuntimeException e) {
            System.err.println("[Lookout] tab capture failed: " + e);
            return null;
        } finally {
            // Runs after success and failure alike, so the private buffer is released and the main
            // framebuffer and white color are set again before any other drawing.
            fb.func_147609_e();
            fb.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    /** Capture and write to LOCALAPPDATA/Lookout/client-tab.png. Says what happened, in words. */
    static String save(final ScaledResolution res) {
        // Without LOCALAPPDATA, nothing is captured.
        final String local = System.getenv("LOCALAPPDATA");
        if (local == null) return "no LOCALAPPDATA";
        final BufferedImage image = capture(res);
        if (image == null) return "the client's own tab could not be drawn here";
        try {
            final File out = new File(new File(local, "Lookout"), "client-tab.png");
            ImageIO.write(image, "png", out);
            // Only the file name is reported, not the full path.
            return "saved " + out.getName();
        } catch (IOException e) {
            return "could not save: " + e.getMessage();
        }
    }
}
