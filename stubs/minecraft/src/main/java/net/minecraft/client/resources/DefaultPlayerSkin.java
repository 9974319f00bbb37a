// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

public class DefaultPlayerSkin {

    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/alex.png");

    /** getDefaultSkinLegacy: Steve */
    public static ResourceLocation func_177335_a() {
        return STEVE;
    }

    /** getDefaultSkin: Steve or Alex, by the uuid's hash */
    public static ResourceLocation func_177334_a(UUID uuid) {
        return (uuid.hashCode() & 1) == 1 ? ALEX : STEVE;
    }
}
