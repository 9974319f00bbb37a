// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world;

public final class WorldSettings {

    private WorldSettings() {
    }

    public enum GameType {
        NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
    }
}
