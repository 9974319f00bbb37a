// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world.chunk;

import net.minecraft.world.World;

/** What the client's chunk provider gives for a chunk it does not have. */
public class EmptyChunk extends Chunk {

    public EmptyChunk(World world, int x, int z) {
        super(world, x, z);
    }

    @Override
    public boolean func_76621_g() {
        return true;
    }

    @Override
    public boolean func_177410_o() {
        return false;
    }
}
