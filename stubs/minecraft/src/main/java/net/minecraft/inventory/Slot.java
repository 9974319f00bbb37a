// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;

/** One slot of a container window, showing a slot of an inventory. */
public class Slot {

    /** slotNumber: index in the container */
    public int field_75222_d;
    private final IInventory inventory;
    private final int slotIndex;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.slotIndex = index;
    }

    /** getHasStack */
    public boolean func_75216_d() {
        return func_75211_c() != null;
    }

    /** getStack */
    public ItemStack func_75211_c() {
        return inventory.func_70301_a(slotIndex);
    }
}
