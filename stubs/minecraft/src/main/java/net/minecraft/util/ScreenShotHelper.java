// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.shader.Framebuffer;
import standin.Record;

/** Saves the screen under screenshots/ in the game directory; here the picture is blank. */
public class ScreenShotHelper {

    /** saveScreenshot: returns the chat line telling where it went. */
    public static IChatComponent func_148259_a(File gameDir, String name, int width, int height,
            Framebuffer buffer) {
        File file = new File(new File(gameDir, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
            Record.add("screenshot: " + file.getPath());
            return new ChatComponentText("Saved screenshot as " + name);
        } catch (IOException e) {
            return new ChatComponentText("Couldn't save screenshot: " + e.getMessage());
        }
    }
}
