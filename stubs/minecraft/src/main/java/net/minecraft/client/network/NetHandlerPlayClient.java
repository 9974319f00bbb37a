// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Packet;
import standin.Record;

/**
 * The connection to the server while playing. Packets sent are recorded as "packet: ...". Private
 * state: playerInfoMap (uuid to tab entry, in the order added).
 */
public class NetHandlerPlayClient {

    private final Map<UUID, NetworkPlayerInfo> playerInfoMap = new LinkedHashMap<UUID, NetworkPlayerInfo>();

    /** getPlayerInfoMap: the tab-list entries */
    public Collection<NetworkPlayerInfo> func_175106_d() {
        return playerInfoMap.values();
    }

    /** getPlayerInfo: the entry of a uuid, or null */
    public NetworkPlayerInfo func_175102_a(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    /** addToSendQueue */
    public void func_147297_a(Packet packet) {
        Record.add("packet: " + packet);
    }
}
