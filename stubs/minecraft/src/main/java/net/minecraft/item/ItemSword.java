// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.item;

public class ItemSword extends Item {

    public ItemSword() {
        maxStackSize = 1;
    }
}
