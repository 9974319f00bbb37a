// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.block.material;

/** What a block is made of: whether it is liquid and whether it stops movement. */
public class Material {

    /** air */
    public static final Material field_151579_a = new Material(false, false);
    /** water */
    public static final Material field_151586_h = new Material(true, false);

    private final boolean liquid;
    private final boolean solid;

    protected Material(boolean liquid, boolean solid) {
        this.liquid = liquid;
        this.solid = solid;
    }

    /** blocksMovement */
    public boolean func_76230_c() {
        return solid;
    }

    /** isLiquid */
    public boolean func_76224_d() {
        return liquid;
    }
}
