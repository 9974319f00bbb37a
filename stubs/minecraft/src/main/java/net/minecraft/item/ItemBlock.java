// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.block.Block;

/** The item that places a block; one per block. */
public class ItemBlock extends Item {

    private static final Map<Block, ItemBlock> BY_BLOCK = new IdentityHashMap<Block, ItemBlock>();

    private final Block block;

    public ItemBlock(Block block) {
        this.block = block;
        this.name = block.toString();
    }

    /** getBlock */
    public Block func_179223_d() {
        return block;
    }

    static synchronized ItemBlock of(Block block) {
        ItemBlock item = BY_BLOCK.get(block);
        if (item == null) {
            item = new ItemBlock(block);
            BY_BLOCK.put(block, item);
        }
        return item;
    }
}
