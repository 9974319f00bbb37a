// Stand-in for the game: Forge 1.8.9 chat event.
package net.minecraftforge.client.event;

import net.minecraft.util.IChatComponent;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A chat line from the server, before it is shown; cancelling hides it. */
@Cancelable
public class ClientChatReceivedEvent extends Event {

    public IChatComponent message;
    /** 0 chat, 1 system, 2 action bar. */
    public final byte type;

    public ClientChatReceivedEvent(byte type, IChatComponent message) {
        this.type = type;
        this.message = message;
    }
}
