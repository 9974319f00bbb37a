// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IChatComponent;

/** The player's 36 slots (0-8 hotbar), 4 armour slots and the stack on the cursor. */
public class InventoryPlayer implements IInventory {

    public ItemStack[] field_70462_a = new ItemStack[36];
    public ItemStack[] field_70460_b = new ItemStack[4];
    public int field_70461_c;
    /** Held on the cursor while a container is open. */
    private ItemStack itemStack;

    public InventoryPlayer(EntityPlayer player) {
    }

    /** getItemStack: the stack on the cursor */
    public ItemStack func_70445_o() {
        return itemStack;
    }

    /** getCurrentItem */
    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a[field_70461_c] : null;
    }

    @Override
    public int func_70302_i_() {
        return field_70462_a.length + 4;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return index < field_70462_a.length ? field_70462_a[index]
                : field_70460_b[index - field_70462_a.length];
    }

    @Override
    public String func_70005_c_() {
        return "container.inventory";
    }

    @Override
    public IChatComponent func_145748_c_() {
        return new ChatComponentTranslation(func_70005_c_());
    }
}
