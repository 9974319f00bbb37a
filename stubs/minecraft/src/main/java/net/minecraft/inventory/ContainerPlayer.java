// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

/** The player's own inventory window, open when no other is (its slots are not modelled). */
public class ContainerPlayer extends Container {

    public ContainerPlayer(InventoryPlayer inventory, boolean localWorld, EntityPlayer player) {
    }
}
