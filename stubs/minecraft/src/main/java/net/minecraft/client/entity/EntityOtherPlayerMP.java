// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.World;

/** Another player seen by the client. */
public class EntityOtherPlayerMP extends AbstractClientPlayer {

    public EntityOtherPlayerMP(World world, GameProfile profile) {
        super(world, profile);
    }
}
