// Stand-in for the game: Minecraft 1.8.9 (only the blocks the mod names).
package net.minecraft.init;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class Blocks {

    /**
     * The game gives these blocks their own materials, such as cloth for wool, so material
     * comparisons differ from the game.
     */
    private static final Material SOLID = new Material(false, true) { };
    private static final Material PASSABLE = new Material(false, false) { };

    public static final Block field_150350_a = open(Material.field_151579_a, "Air");
    public static final Block field_150321_G = open(PASSABLE, "Cobweb");
    public static final Block field_150324_C = open(SOLID, "Bed");
    public static final Block field_150325_L = cube("Wool");
    public static final Block field_150343_Z = cube("Obsidian");
    public static final Block field_150344_f = cube("Wood Planks");
    public static final Block field_150359_w = cube("Glass");
    public static final Block field_150360_v = cube("Sponge");
    public static final Block field_150363_s = cube("Wood");
    public static final Block field_150364_r = cube("Wood");
    public static final Block field_150376_bx = open(SOLID, "Wood Slab");
    public static final Block field_150377_bs = cube("End Stone");
    public static final Block field_150380_bt = open(SOLID, "Dragon Egg");
    public static final Block field_150395_bd = open(PASSABLE, "Vines");
    public static final Block field_150399_cn = cube("Stained Glass");
    public static final Block field_150403_cj = cube("Packed Ice");
    public static final Block field_150405_ch = cube("Hardened Clay");
    public static final Block field_150406_ce = cube("Stained Clay");
    public static final Block field_150407_cf = cube("Hay Bale");
    public static final Block field_150429_aA = open(PASSABLE, "Redstone Torch");
    public static final Block field_150432_aD = cube("Ice");
    public static final Block field_150447_bR = open(SOLID, "Trapped Chest");
    public static final Block field_150460_al = cube("Furnace");
    public static final Block field_150461_bJ = open(SOLID, "Beacon");
    public static final Block field_150468_ap = open(PASSABLE, "Ladder");
    public static final Block field_150477_bB = open(SOLID, "Ender Chest");
    public static final Block field_150479_bC = open(PASSABLE, "Tripwire Hook");
    public static final Block field_150486_ae = open(SOLID, "Chest");
    public static final Block field_180399_cE = cube("Slime Block");

    /**
     * Blocks here are plain anonymous Blocks, not the game's subclasses (the chest block is a
     * BlockChest there), so instanceof checks fail.
     */
    private static Block cube(final String label) {
        return new Block(SOLID) {
            {
                this.name = label;
            }
        };
    }

    /** A block that is not a full cube (or not there at all, for air). */
    private static Block open(Material material, final String label) {
        return new Block(material) {
            {
                this.name = label;
            }

            @Override
            public boolean func_149686_d() {
                return false;
            }
        };
    }
}
