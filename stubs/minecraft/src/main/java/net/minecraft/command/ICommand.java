// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.command;

public interface ICommand {

    /** getCommandName: the word after "/". */
    String func_71517_b();

    /** getCommandUsage */
    String func_71518_a(ICommandSender sender);

    /** processCommand: runs with the words after the name. */
    void func_71515_b(ICommandSender sender, String[] args);

    /** canCommandSenderUseCommand */
    boolean func_71519_b(ICommandSender sender);
}
