// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Vertices go nowhere.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

/** The vertex buffer of the Tessellator; calls chain and draw nothing. */
public class WorldRenderer {

    /** begin: GL mode and vertex format */
    public void func_181668_a(int mode, VertexFormat format) {
    }

    /** pos */
    public WorldRenderer func_181662_b(double x, double y, double z) {
        return this;
    }

    /** tex */
    public WorldRenderer func_181673_a(double u, double v) {
        return this;
    }

    /** color */
    public WorldRenderer func_181666_a(float r, float g, float b, float a) {
        return this;
    }

    /** endVertex */
    public void func_181675_d() {
    }
}
