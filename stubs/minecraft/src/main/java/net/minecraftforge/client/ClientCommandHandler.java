// Stand-in for the game: Forge 1.8.9 client-side commands.
package net.minecraftforge.client;

import net.minecraft.command.CommandHandler;
import net.minecraft.command.ICommandSender;

/** Commands that run on the client: a line typed in chat that starts with "/" and their name. */
public class ClientCommandHandler extends CommandHandler {

    public static final ClientCommandHandler instance = new ClientCommandHandler();

    @Override
    public int func_71556_a(ICommandSender sender, String line) {
        if (!line.trim().startsWith("/")) return 0;
        return super.func_71556_a(sender, line);
    }
}
