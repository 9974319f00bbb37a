// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.renderer;

public class Tessellator {

    private static final Tessellator INSTANCE = new Tessellator();
    private final WorldRenderer worldRenderer = new WorldRenderer();

    /** getInstance */
    public static Tessellator func_178181_a() {
        return INSTANCE;
    }

    /** getWorldRenderer */
    public WorldRenderer func_178180_c() {
        return worldRenderer;
    }

    /** draw: nothing to draw here */
    public void func_78381_a() {
    }
}
