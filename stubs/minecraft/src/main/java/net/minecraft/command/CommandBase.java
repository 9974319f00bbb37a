// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.command;

public abstract class CommandBase implements ICommand {

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }
}
