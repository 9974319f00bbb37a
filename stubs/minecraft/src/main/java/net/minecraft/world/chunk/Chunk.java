// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world.chunk;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/** A 16x256x16 column of blocks in 16 sections (null = all air). */
public class Chunk {

    private final ExtendedBlockStorage[] storageArrays = new ExtendedBlockStorage[16];
    private final int xPosition;
    private final int zPosition;

    public Chunk(World world, int x, int z) {
        this.xPosition = x;
        this.zPosition = z;
    }

    /** isEmpty: true only for the client's stand-in for a chunk it has not loaded */
    public boolean func_76621_g() {
        return false;
    }

    /** isLoaded */
    public boolean func_177410_o() {
        return true;
    }

    /** getBlockStorageArray */
    public ExtendedBlockStorage[] func_76587_i() {
        return storageArrays;
    }

    /** getBlock: local x, world y, local z */
    public Block func_177438_a(int x, int y, int z) {
        if (y < 0 || y >> 4 >= storageArrays.length) return Blocks.field_150350_a;
        ExtendedBlockStorage section = storageArrays[y >> 4];
        return section == null ? Blocks.field_150350_a : section.func_150819_a(x, y & 15, z);
    }
}
