// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture filled from code (ARGB pixels); uploading does nothing. */
public class DynamicTexture {

    private final int width;
    private final int height;
    private final int[] dynamicTextureData;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, width, height, dynamicTextureData, 0, width);
    }

    public DynamicTexture(int width, int height) {
        this.width = width;
        this.height = height;
        this.dynamicTextureData = new int[width * height];
    }

    /** getTextureData */
    public int[] func_110565_c() {
        return dynamicTextureData;
    }

    /** updateDynamicTexture */
    public void func_110564_a() {
    }
}
