// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). No GL: ids only.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class TextureUtil {

    private static int nextId = 1;

    /** glGenTextures */
    public static synchronized int func_110996_a() {
        return nextId++;
    }

    /** uploadTextureImageAllocate: returns the id */
    public static int func_110989_a(int id, BufferedImage image, boolean blur, boolean clamp) {
        return id;
    }

    /** deleteTexture */
    public static void func_147942_a(int id) {
    }
}
