// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

/** Who runs a command; on the client, the local player. */
public interface ICommandSender {

    /** getName */
    String func_70005_c_();

    /** getDisplayName */
    IChatComponent func_145748_c_();

    /** addChatMessage: shows a line to this sender. */
    void func_145747_a(IChatComponent component);
}
