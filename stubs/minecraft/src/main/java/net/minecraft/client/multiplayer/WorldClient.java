// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.multiplayer;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.world.World;

/** The world as the client sees it. */
public class WorldClient extends World {

    public WorldClient(NetHandlerPlayClient netHandler) {
        super(true);
    }
}
