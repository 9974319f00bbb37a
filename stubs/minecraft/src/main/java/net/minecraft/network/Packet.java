// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.network;

/** A packet sent to the server. */
public interface Packet {
}
