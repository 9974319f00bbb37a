// Stand-in for the game: Forge 1.8.9 event bus (only what the mod uses).
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;

/**
 * Calls the {@link SubscribeEvent} methods of registered objects: one-parameter methods, chosen by
 * the event's type, in registration order.
 */
public class EventBus {

    private final List<Object[]> handlers = new CopyOnWriteArrayList<Object[]>();

    public void register(Object target) {
        for (Method m : target.getClass().getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m
                        + " has @SubscribeEvent annotation, but requires one Event argument");
            }
            m.setAccessible(true);
            handlers.add(new Object[] {target, m, params[0], sub.receiveCanceled()});
        }
    }

    public void unregister(Object target) {
        for (Object[] h : handlers) {
            if (h[0] == target) handlers.remove(h);
        }
    }

    /** Hands the event to every matching handler; true when the event ends up cancelled. */
    public boolean post(Event event) {
        for (Object[] h : handlers) {
            if (!((Class<?>) h[2]).isInstance(event)) continue;
            if (event.isCanceled() && !(Boolean) h[3]) continue;
            Host.invoke((Method) h[1], h[0], event);
        }
        return event.isCancelable() && event.isCanceled();
    }
}
