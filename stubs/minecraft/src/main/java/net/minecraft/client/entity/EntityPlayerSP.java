// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import standin.Record;

/** The local player. Its chat messages are recorded as "send: ...". */
public class EntityPlayerSP extends AbstractClientPlayer {

    public final NetHandlerPlayClient field_71174_a;
    private final Minecraft mc;

    public EntityPlayerSP(Minecraft mc, World world, NetHandlerPlayClient netHandler, GameProfile profile) {
        super(world, profile);
        this.mc = mc;
        this.field_71174_a = netHandler;
    }

    /** sendChatMessage: a chat line or server command sent to the server. */
    public void func_71165_d(String message) {
        Record.add("send: " + message);
    }

    /** addChatMessage: shown in the local chat. */
    @Override
    public void func_145747_a(IChatComponent component) {
        mc.field_71456_v.func_146158_b().func_146227_a(component);
    }
}
