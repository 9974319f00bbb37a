// Stand-in for the game: Forge 1.8.9 event base class (only what the mod uses).
package net.minecraftforge.fml.common.eventhandler;

/** Base of every event; cancelable only when its class carries {@link Cancelable}. */
public class Event {

    private boolean canceled;

    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new IllegalArgumentException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                    + getClass().getName());
        }
        canceled = cancel;
    }
}
