// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

/** Entity rendering: camera position and direction. Private state: renderShadow. */
public class RenderManager {

    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;
    public float field_78735_i;
    public float field_78732_j;
    private boolean renderShadow = true;

    /** isRenderShadow: false while entities are drawn into a GUI */
    public boolean func_178627_a() {
        return renderShadow;
    }

    /** getFontRenderer */
    public FontRenderer func_78716_a() {
        return Minecraft.func_71410_x().field_71466_p;
    }
}
