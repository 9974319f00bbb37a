// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;

/** A plain inventory with a title, as a server-opened chest window has. */
public class InventoryBasic implements IInventory {

    private final String inventoryTitle;
    private final boolean hasCustomName;
    private final ItemStack[] inventoryContents;

    public InventoryBasic(String title, boolean customName, int slotCount) {
        this.inventoryTitle = title;
        this.hasCustomName = customName;
        this.inventoryContents = new ItemStack[slotCount];
    }

    /** setInventorySlotContents */
    public void func_70299_a(int index, ItemStack stack) {
        // Unlike the game's InventoryBasic, this stub neither caps the stack's count at the
        // inventory's stack limit nor marks the inventory dirty.
        inventoryContents[index] = stack;
    }

    @Override
    public int func_70302_i_() {
        return inventoryContents.length;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < inventoryContents.length ? inventoryContents[index] : null;
    }

    @Override
    public String func_70005_c_() {
        return inventoryTitle;
    }

    @Override
    public IChatComponent func_145748_c_() {
        return hasCustomName ? new ChatComponentText(inventoryTitle)
                : new ChatComponentTranslation(inventoryTitle);
    }
}
