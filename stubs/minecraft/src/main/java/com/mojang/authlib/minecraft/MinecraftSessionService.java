// Stand-in for the game: Mojang authlib (only what the mod uses).
package com.mojang.authlib.minecraft;

import java.util.Map;

import com.mojang.authlib.GameProfile;

public interface MinecraftSessionService {

    /** Fills in the profile's properties (a network lookup in the game). */
    GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure);

    /** The textures named by the profile's properties. */
    Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure);
}
