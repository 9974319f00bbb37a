// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;

/** A chest-like window: the chest's slots, then the player's 27 inventory and 9 hotbar slots. */
public class ContainerChest extends Container {

    private final IInventory lowerChestInventory;

    public ContainerChest(IInventory playerInventory, IInventory chestInventory, EntityPlayer player) {
        this.lowerChestInventory = chestInventory;
        for (int i = 0; i < chestInventory.func_70302_i_(); i++) {
            func_75146_a(new Slot(chestInventory, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        for (int i = 9; i < 36; i++) {
            func_75146_a(new Slot(playerInventory, i, 8 + i % 9 * 18, 0));
        }
        for (int i = 0; i < 9; i++) {
            func_75146_a(new Slot(playerInventory, i, 8 + i * 18, 0));
        }
    }

    /** getLowerChestInventory: the chest side */
    public IInventory func_85151_d() {
        return lowerChestInventory;
    }
}
