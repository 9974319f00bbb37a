// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {

    /** POSITION_COLOR */
    public static final VertexFormat field_181706_f = new VertexFormat();
    /** POSITION_TEX_COLOR */
    public static final VertexFormat field_181709_i = new VertexFormat();
}
