// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world.chunk.storage;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;

/** One 16x16x16 section of a chunk. Private state: blocks (index y << 8 | z << 4 | x), blockRefCount. */
public class ExtendedBlockStorage {

    private final int yBase;
    private final Block[] blocks = new Block[4096];
    private int blockRefCount;

    public ExtendedBlockStorage(int yBase, boolean storeSkylight) {
        this.yBase = yBase;
    }

    /** isEmpty: no block other than air */
    public boolean func_76663_a() {
        return blockRefCount == 0;
    }

    /** getBlockByExtId: section-local coordinates */
    public Block func_150819_a(int x, int y, int z) {
        Block block = blocks[y << 8 | z << 4 | x];
        return block == null ? Blocks.field_150350_a : block;
    }

    /** getYLocation: the section's lowest y */
    public int func_76662_d() {
        return yBase;
    }
}
