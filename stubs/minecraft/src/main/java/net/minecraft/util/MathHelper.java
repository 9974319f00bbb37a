// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

public class MathHelper {

    /** floor_double */
    public static int func_76128_c(double value) {
        return (int) Math.floor(value);
    }
}
