// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import net.minecraft.client.resources.I18n;

/** Chat text given by a translation key (e.g. a container's default name). */
public class ChatComponentTranslation extends ChatComponentStyle {

    private final String key;
    private final Object[] formatArgs;

    public ChatComponentTranslation(String key, Object... args) {
        this.key = key;
        this.formatArgs = args;
    }

    /** getKey */
    public String func_150268_i() {
        return key;
    }

    @Override
    public String func_150261_e() {
        Object[] args = new Object[formatArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = formatArgs[i] instanceof IChatComponent
                    ? ((IChatComponent) formatArgs[i]).func_150260_c() : formatArgs[i];
        }
        return I18n.func_135052_a(key, args);
    }
}
