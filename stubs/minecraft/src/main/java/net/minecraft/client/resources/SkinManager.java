// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses). Nothing is downloaded.
package net.minecraft.client.resources;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.util.ResourceLocation;

public class SkinManager {

    /** loadSkin: the texture's location (named after the URL's last part), at once */
    public ResourceLocation func_152792_a(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        String url = texture.getUrl();
        String hash = url.substring(url.lastIndexOf('/') + 1);
        return new ResourceLocation((type == MinecraftProfileTexture.Type.SKIN ? "skins/" : "capes/") + hash);
    }
}
