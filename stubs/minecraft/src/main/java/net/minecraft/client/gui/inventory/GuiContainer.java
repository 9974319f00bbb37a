// Stand-in for the game: Minecraft 1.8.9 with Forge's getSlotUnderMouse (only what the mod uses).
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

/**
 * A container window. Opening it makes its container the player's open one; closing gives the
 * player's own back. Private state: theSlot (the slot under the mouse; slot positions are not
 * modelled).
 */
public abstract class GuiContainer extends GuiScreen {

    /** inventorySlots */
    public Container field_147002_h;
    private Slot theSlot;

    public GuiContainer(Container container) {
        this.field_147002_h = container;
    }

    @Override
    public void func_73866_w_() {
        if (field_146297_k.field_71439_g != null) field_146297_k.field_71439_g.field_71070_bA = field_147002_h;
    }

    @Override
    public void func_146281_b() {
        if (field_146297_k.field_71439_g != null) {
            field_146297_k.field_71439_g.field_71070_bA = field_146297_k.field_71439_g.field_71069_bz;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** The slot under the mouse, or null. */
    public Slot getSlotUnderMouse() {
        return theSlot;
    }
}
