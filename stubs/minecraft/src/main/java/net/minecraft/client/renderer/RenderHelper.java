// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Every call does nothing.
package net.minecraft.client.renderer;

public class RenderHelper {

    /** enableGUIStandardItemLighting */
    public static void func_74520_c() {
    }

    /** disableStandardItemLighting */
    public static void func_74518_a() {
    }
}
