// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;

/** A player on the client; skin and game mode come from its tab-list entry. */
public abstract class AbstractClientPlayer extends net.minecraft.entity.player.EntityPlayer {

    public AbstractClientPlayer(World world, GameProfile profile) {
        super(world, profile);
    }

    /**
     * Looks up the tab entry on every call and gives null off-server; the game's class caches the
     * entry once found.
     */
    private NetworkPlayerInfo playerInfo() {
        NetHandlerPlayClient handler = Minecraft.func_71410_x().func_147114_u();
        return handler == null ? null : handler.func_175102_a(func_110124_au());
    }

    @Override
    public boolean func_175149_v() {
        NetworkPlayerInfo info = playerInfo();
        return info != null && info.func_178848_b() == WorldSettings.GameType.SPECTATOR;
    }

    /** hasSkin */
    public boolean func_152123_o() {
        NetworkPlayerInfo info = playerInfo();
        return info != null && info.func_178856_e();
    }

    /** getLocationSkin */
    public ResourceLocation func_110306_p() {
        NetworkPlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.func_177334_a(func_110124_au()) : info.func_178837_g();
    }
}
