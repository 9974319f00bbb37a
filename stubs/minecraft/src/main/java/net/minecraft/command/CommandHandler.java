// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.command;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds commands by name and runs typed lines against them. */
public class CommandHandler {

    private final Map<String, ICommand> commandMap = new LinkedHashMap<String, ICommand>();

    /** registerCommand */
    public ICommand func_71560_a(ICommand command) {
        commandMap.put(command.func_71517_b(), command);
        return command;
    }

    /**
     * executeCommand: runs the command named by the first word of the line (a leading "/" is
     * dropped), with the rest split on spaces as its arguments.
     *
     * @return 1 when a command ran, 0 when none has that name or the sender may not use it
     */
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        ICommand command = commandMap.get(words[0]);
        if (command == null || !command.func_71519_b(sender)) return 0;
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.func_71515_b(sender, args);
        return 1;
    }
}
