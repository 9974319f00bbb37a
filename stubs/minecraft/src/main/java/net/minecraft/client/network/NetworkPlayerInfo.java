// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.WorldSettings;

/**
 * A tab-list entry. Private state: gameType, responseTime, displayName, locationSkin (null until
 * a skin is loaded).
 */
public class NetworkPlayerInfo {

    private final GameProfile gameProfile;
    private WorldSettings.GameType gameType = WorldSettings.GameType.SURVIVAL;
    private int responseTime;
    private IChatComponent displayName;
    private ResourceLocation locationSkin;

    public NetworkPlayerInfo(GameProfile profile) {
        this.gameProfile = profile;
    }

    /** getGameProfile */
    public GameProfile func_178845_a() {
        return gameProfile;
    }

    /** getGameType */
    public WorldSettings.GameType func_178848_b() {
        return gameType;
    }

    /** getResponseTime: ping in ms */
    public int func_178853_c() {
        return responseTime;
    }

    /** getDisplayName: the custom tab name, or null */
    public IChatComponent func_178854_k() {
        return displayName;
    }

    /** hasLocationSkin */
    public boolean func_178856_e() {
        return locationSkin != null;
    }

    /** getLocationSkin: the default skin until one is loaded */
    public ResourceLocation func_178837_g() {
        return locationSkin != null ? locationSkin : DefaultPlayerSkin.func_177334_a(gameProfile.getId());
    }
}
