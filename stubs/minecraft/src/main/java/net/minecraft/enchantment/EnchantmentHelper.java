// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.enchantment;

import net.minecraft.entity.Entity;

public class EnchantmentHelper {

    /** getDepthStriderModifier: no enchantments exist in the stand-in, so always 0. */
    public static int func_180318_b(Entity entity) {
        return 0;
    }
}
