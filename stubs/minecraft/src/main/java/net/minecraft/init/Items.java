// Stand-in for the game: Minecraft 1.8.9 (only the items the mod names).
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemArmor.ArmorMaterial;
import net.minecraft.item.ItemSword;

public class Items {

    public static final Item field_151005_D = tool("Golden Pickaxe");
    public static final Item field_151008_G = item("Feather", 64);
    public static final Item field_151022_W = armor("Chain Leggings", ArmorMaterial.CHAIN, 2);
    public static final Item field_151024_Q = armor("Leather Cap", ArmorMaterial.LEATHER, 0);
    public static final Item field_151027_R = armor("Leather Tunic", ArmorMaterial.LEATHER, 1);
    public static final Item field_151030_Z = armor("Iron Chestplate", ArmorMaterial.IRON, 1);
    public static final Item field_151035_b = tool("Iron Pickaxe");
    public static final Item field_151040_l = sword("Iron Sword");
    public static final Item field_151042_j = item("Iron Ingot", 64);
    public static final Item field_151043_k = item("Gold Ingot", 64);
    public static final Item field_151045_i = item("Diamond", 64);
    public static final Item field_151048_u = sword("Diamond Sword");
    public static final Item field_151052_q = sword("Stone Sword");
    public static final Item field_151079_bi = item("Ender Pearl", 16);
    public static final Item field_151104_aV = item("Bed", 1);
    public static final Item field_151121_aF = item("Paper", 64);
    public static final Item field_151132_bS = item("Redstone Comparator", 64);
    public static final Item field_151165_aa = armor("Iron Leggings", ArmorMaterial.IRON, 2);
    public static final Item field_151166_bC = item("Emerald", 64);
    public static final Item field_151167_ab = armor("Iron Boots", ArmorMaterial.IRON, 3);
    public static final Item field_151173_ae = armor("Diamond Leggings", ArmorMaterial.DIAMOND, 2);
    public static final Item field_151175_af = armor("Diamond Boots", ArmorMaterial.DIAMOND, 3);

    private static Item item(final String label, final int max) {
        return new Item() {
            {
                this.name = label;
                this.maxStackSize = max;
            }
        };
    }

    /**
     * A plain Item stacking to 1; the game's pickaxes are ItemPickaxe with durability, so tool
     * checks differ.
     */
    private static Item tool(String label) {
        return item(label, 1);
    }

    private static Item sword(final String label) {
        return new ItemSword() {
            {
                this.name = label;
            }
        };
    }

    private static Item armor(final String label, ArmorMaterial material, int type) {
        // Render index is always 0; the game uses 1 for chain, 2 for iron and 3 for diamond
        // armour.
        return new ItemArmor(material, 0, type) {
            {
                this.name = label;
            }
        };
    }
}
