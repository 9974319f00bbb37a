// Stand-in for the game: Forge 1.8.9 world events (only Load).
package net.minecraftforge.event.world;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

public class WorldEvent extends Event {

    public final World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    /** Fired when a world is loaded (on the client: when joining a server or changing world). */
    public static class Load extends WorldEvent {

        public Load(World world) {
            super(world);
        }
    }
}
