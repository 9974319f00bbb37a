// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

/** Textures by location; binding does nothing. */
public class TextureManager {

    private final Map<String, Integer> mapTextureCounters = new HashMap<String, Integer>();

    /** bindTexture */
    public void func_110577_a(ResourceLocation location) {
    }

    /** getDynamicTextureLocation: registers the texture under "dynamic/name_n" */
    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        Integer n = mapTextureCounters.get(name);
        n = n == null ? 1 : n + 1;
        mapTextureCounters.put(name, n);
        return new ResourceLocation(String.format("dynamic/%s_%d", name, n));
    }
}
