// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.multiplayer;

/** A server list entry. */
public class ServerData {

    private final String serverName;
    /** serverIP: the address as typed */
    public String field_78845_b;

    public ServerData(String name, String ip, boolean lan) {
        this.serverName = name;
        this.field_78845_b = ip;
    }
}
