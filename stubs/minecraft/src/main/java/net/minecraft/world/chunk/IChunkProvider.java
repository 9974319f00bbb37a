// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world.chunk;

public interface IChunkProvider {

    /** chunkExists */
    boolean func_73149_a(int x, int z);

    /** provideChunk: the chunk at chunk coordinates (an empty one when not loaded) */
    Chunk func_73154_d(int x, int z);
}
