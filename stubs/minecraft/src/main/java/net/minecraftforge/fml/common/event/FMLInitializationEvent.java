// Stand-in for the game: Forge 1.8.9 initialisation event.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {
}
