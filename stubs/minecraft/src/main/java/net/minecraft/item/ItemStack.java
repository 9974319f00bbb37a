// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;

/** A count of one item, with its damage/metadata and optional tag. */
public final class ItemStack {

    public int field_77994_a;
    private final Item item;
    private int itemDamage;
    private NBTTagCompound stackTagCompound;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int meta) {
        this.item = item;
        this.field_77994_a = count;
        this.itemDamage = Math.max(0, meta);
    }

    public ItemStack(Block block) {
        this(block, 1);
    }

    public ItemStack(Block block, int count) {
        this(block, count, 0);
    }

    public ItemStack(Block block, int count, int meta) {
        this(ItemBlock.of(block), count, meta);
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** copy */
    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(item, field_77994_a, itemDamage);
        if (stackTagCompound != null) copy.stackTagCompound = (NBTTagCompound) stackTagCompound.func_74737_b();
        return copy;
    }

    /** getMetadata */
    public int func_77960_j() {
        return itemDamage;
    }

    /** getMaxStackSize */
    public int func_77976_d() {
        return item.maxStackSize;
    }

    /** hasTagCompound */
    public boolean func_77942_o() {
        return stackTagCompound != null;
    }

    /** getTagCompound (null when none) */
    public NBTTagCompound func_77978_p() {
        return stackTagCompound;
    }

    /** setTagCompound */
    public void func_77982_d(NBTTagCompound tag) {
        stackTagCompound = tag;
    }

    /** getDisplayName: the custom name (display.Name) or the item's name */
    public String func_82833_r() {
        if (stackTagCompound != null && stackTagCompound.func_74764_b("display")) {
            NBTTagCompound display = stackTagCompound.func_74775_l("display");
            if (display.func_74764_b("Name")) return display.func_74779_i("Name");
        }
        // Falls back to the item's fixed English name, where the game asks the item for a
        // translated one; a display.Name that is not a string gives "" here but keeps the item
        // name in the game.
        return item.name;
    }

    /** areItemStackTagsEqual */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        if (a.stackTagCompound == null) return b.stackTagCompound == null;
        return a.stackTagCompound.equals(b.stackTagCompound);
    }

    @Override
    public String toString() {
        return field_77994_a + "x" + item + "@" + itemDamage;
    }
}
