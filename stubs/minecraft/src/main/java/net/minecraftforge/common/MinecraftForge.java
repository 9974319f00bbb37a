// Stand-in for the game: Forge 1.8.9 (only what the mod uses).
package net.minecraftforge.common;

import net.minecraftforge.fml.common.eventhandler.EventBus;

public class MinecraftForge {

    /** The main event bus. */
    public static final EventBus EVENT_BUS = new EventBus();
}
