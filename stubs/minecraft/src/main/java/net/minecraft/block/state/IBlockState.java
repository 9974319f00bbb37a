// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.block.state;

import net.minecraft.block.Block;

public interface IBlockState {

    /** getBlock */
    Block func_177230_c();
}
