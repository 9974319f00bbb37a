package fr.elnonia.game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

/** A player's face, cut from their skin, for the screens and panels that list players. */
final class Heads {

    private Heads() {
    }

    /** Draws the face and its hat layer size by size at x, y; a null skin draws the default one. */
    static void draw(ResourceLocation skin, int x, int y, int size) {
        if (skin == null) skin = DefaultPlayerSkin.func_177335_a();
        Minecraft.func_71410_x().func_110434_K().func_110577_a(skin);
        // White, so an earlier tint does not colour the face; blended, so the hat's transparent
        // pixels show the face beneath.
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
        GlStateManager.func_179147_l();
        // The face sits at (8, 8) of the 64x64 sheet, the hat layer at (40, 8).
        Gui.func_152125_a(x, y, 8F, 8F, 8, 8, size, size, 64F, 64F);
        Gui.func_152125_a(x, y, 40F, 8F, 8, 8, size, size, 64F, 64F);
    }
}
