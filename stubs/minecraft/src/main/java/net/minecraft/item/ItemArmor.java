// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;

/** Armour; leather can be dyed (display.color in the stack's tag). */
public class ItemArmor extends Item {

    /** Undyed leather. */
    private static final int LEATHER_BROWN = 0xA06540;

    private final ArmorMaterial material;
    /** 0 helmet, 1 chestplate, 2 leggings, 3 boots. */
    private final int armorType;

    public ItemArmor(ArmorMaterial material, int renderIndex, int armorType) {
        this.material = material;
        this.armorType = armorType;
        this.maxStackSize = 1;
    }

    /** getArmorMaterial */
    public ArmorMaterial func_82812_d() {
        return material;
    }

    /** hasColor: dyed leather */
    public boolean func_82816_b_(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return material == ArmorMaterial.LEATHER && tag != null && tag.func_74764_b("display")
                && tag.func_74775_l("display").func_74764_b("color");
    }

    /** getColor: the dye colour, or leather's own brown (-1 for other materials) */
    public int func_82814_b(ItemStack stack) {
        if (material != ArmorMaterial.LEATHER) return -1;
        return func_82816_b_(stack)
                ? stack.func_77978_p().func_74775_l("display").func_74762_e("color") : LEATHER_BROWN;
    }

    public enum ArmorMaterial {
        LEATHER, CHAIN, IRON, GOLD, DIAMOND
    }
}
