// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.InventoryPlayer;

/** A window of slots; windowId is given by the server when it opens one. */
public abstract class Container {

    public List<Slot> field_75151_b = new ArrayList<Slot>();
    public int field_75152_c;
    private short transactionID;

    /** addSlotToContainer */
    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot func_75139_a(int slotId) {
        return field_75151_b.get(slotId);
    }

    /** getNextTransactionID: the action number of the next click */
    public short func_75136_a(InventoryPlayer inventory) {
        return ++transactionID;
    }
}
