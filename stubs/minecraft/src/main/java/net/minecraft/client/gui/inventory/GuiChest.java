// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;

/** A chest window: the chest above the player's inventory. */
public class GuiChest extends GuiContainer {

    public GuiChest(IInventory upperInventory, IInventory lowerInventory) {
        super(new ContainerChest(upperInventory, lowerInventory, Minecraft.func_71410_x().field_71439_g));
    }
}
