// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Shapes are not drawn; text is.
package net.minecraft.client.gui;

public class Gui {

    /** drawRect: left, top, right, bottom, ARGB */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {
    }

    /** drawModalRectWithCustomSizedTexture */
    public static void func_146110_a(int x, int y, float u, float v, int width, int height,
            float textureWidth, float textureHeight) {
    }

    /** drawScaledCustomSizeModalRect */
    public static void func_152125_a(int x, int y, float u, float v, int uWidth, int vHeight,
            int width, int height, float tileWidth, float tileHeight) {
    }

    /** drawGradientRect */
    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) {
    }

    /** drawTexturedModalRect */
    public void func_73729_b(int x, int y, int textureX, int textureY, int width, int height) {
    }

    /** drawCenteredString (with shadow) */
    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x - font.func_78256_a(text) / 2, y, color);
    }

    /** drawString (with shadow) */
    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {
        font.func_175063_a(text, x, y, color);
    }
}
