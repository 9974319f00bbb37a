// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.BlockPos;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.world.chunk.IChunkProvider;

/**
 * The world: its entities, players, scoreboard and blocks. Loaded chunks are kept in the private
 * map "chunks" (key {@code (long) x << 32 | z & 0xffffffffL}); every other block is air.
 */
public abstract class World {

    public final List<Entity> field_72996_f = new ArrayList<Entity>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<EntityPlayer>();
    public final boolean field_72995_K;

    private final Scoreboard worldScoreboard = new Scoreboard();
    private final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();
    private final IChunkProvider chunkProvider = new IChunkProvider() {
        @Override
        public boolean func_73149_a(int x, int z) {
            return chunks.containsKey(key(x, z));
        }

        @Override
        public Chunk func_73154_d(int x, int z) {
            Chunk chunk = chunks.get(key(x, z));
            // Each miss builds a new EmptyChunk, while Minecraft's client provider hands back one
            // shared empty chunk and its server provider loads or generates the chunk.
            return chunk != null ? chunk : new EmptyChunk(World.this, x, z);
        }
    };

    protected World(boolean client) {
        this.field_72995_K = client;
    }

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xffffffffL;
    }

    /** getScoreboard */
    public Scoreboard func_96441_U() {
        return worldScoreboard;
    }

    /** getEntityByID */
    public Entity func_73045_a(int id) {
        for (Entity e : field_72996_f) {
            if (e.func_145782_y() == id) return e;
        }
        return null;
    }

    /** getChunkProvider */
    public IChunkProvider func_72863_F() {
        return chunkProvider;
    }

    /** getChunkFromBlockCoords */
    public Chunk func_175726_f(BlockPos pos) {
        return chunkProvider.func_73154_d(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    /** getBlockState */
    public IBlockState func_180495_p(BlockPos pos) {
        Block block = func_175726_f(pos).func_177438_a(pos.func_177958_n() & 15, pos.func_177956_o(),
                pos.func_177952_p() & 15);
        // Gives the block's default state, so any stored variant is lost, while Minecraft returns
        // the state actually stored at that position.
        return (block == null ? Blocks.field_150350_a : block).func_176223_P();
    }

    /** isAirBlock */
    public boolean func_175623_d(BlockPos pos) {
        return func_180495_p(pos).func_177230_c().func_149688_o() == Material.field_151579_a;
    }

    /** getPlayerEntityByName */
    public EntityPlayer func_72924_a(String name) {
        for (EntityPlayer p : field_73010_i) {
            if (name.equals(p.func_70005_c_())) return p;
        }
        return null;
    }

    /** getPlayerEntityByUUID */
    public EntityPlayer func_152378_a(UUID uuid) {
        for (EntityPlayer p : field_73010_i) {
            if (uuid.equals(p.func_110124_au())) return p;
        }
        return null;
    }
}
