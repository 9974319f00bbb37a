// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;

/** A kind of block; one shared instance per kind (see Blocks), compared with ==. */
public class Block {

    private final Material material;
    private final IBlockState defaultState = new IBlockState() {
        @Override
        public Block func_177230_c() {
            return Block.this;
        }
    };
    /** English name, shown for its item. */
    protected String name = "Block";

    public Block(Material material) {
        this.material = material;
    }

    /** getMaterial */
    public Material func_149688_o() {
        return material;
    }

    /** isFullCube */
    public boolean func_149686_d() {
        return true;
    }

    /** getDefaultState */
    public final IBlockState func_176223_P() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
