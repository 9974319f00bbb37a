// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.nbt;

public abstract class NBTBase {

    /** copy */
    public abstract NBTBase func_74737_b();
}
