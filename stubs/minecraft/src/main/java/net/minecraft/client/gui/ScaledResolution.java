// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/**
 * The GUI size: the window divided by the largest factor (capped by the guiScale option, 0 = no
 * cap) that leaves at least 320x240.
 */
public class ScaledResolution {

    private final int scaledWidth;
    private final int scaledHeight;
    private final int scaleFactor;

    public ScaledResolution(Minecraft mc) {
        int cap = mc.field_71474_y.field_74335_Z == 0 ? 1000 : mc.field_71474_y.field_74335_Z;
        int factor = 1;
        while (factor < cap && mc.field_71443_c / (factor + 1) >= 320
                && mc.field_71440_d / (factor + 1) >= 240) {
            factor++;
        }
        scaleFactor = factor;
        scaledWidth = (int) Math.ceil((double) mc.field_71443_c / factor);
        scaledHeight = (int) Math.ceil((double) mc.field_71440_d / factor);
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return scaledHeight;
    }

    /** getScaleFactor */
    public int func_78325_e() {
        return scaleFactor;
    }
}
