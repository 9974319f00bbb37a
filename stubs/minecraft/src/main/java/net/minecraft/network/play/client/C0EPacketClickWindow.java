// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.network.play.client;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;

/** A click in a container window, sent to the server. */
public class C0EPacketClickWindow implements Packet {

    private final int windowId;
    private final int slotId;
    private final int usedButton;
    private final int mode;
    private final ItemStack clickedItem;
    private final short actionNumber;

    public C0EPacketClickWindow(int windowId, int slotId, int usedButton, int mode,
            ItemStack clickedItem, short actionNumber) {
        this.windowId = windowId;
        this.slotId = slotId;
        this.usedButton = usedButton;
        this.mode = mode;
        // Keeps the caller's stack, where the game's packet stores a copy, so later changes show
        // in toString.
        this.clickedItem = clickedItem;
        this.actionNumber = actionNumber;
    }

    @Override
    public String toString() {
        return "ClickWindow window=" + windowId + " slot=" + slotId + " button=" + usedButton
                + " mode=" + mode + " action=" + actionNumber + " item="
                + (clickedItem == null ? "none" : clickedItem.field_77994_a + " " + clickedItem.func_82833_r());
    }
}
