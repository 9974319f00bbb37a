// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Items are not drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.item.ItemStack;

public class RenderItem {

    /** renderItemAndEffectIntoGUI */
    public void func_180450_b(ItemStack stack, int x, int y) {
    }

    /** renderItemOverlayIntoGUI: count and durability */
    public void func_180453_a(FontRenderer font, ItemStack stack, int x, int y, String text) {
    }
}
