// Stand-in for the game: not a Minecraft class. Reaches the private state of stand-in classes.
package standin;

import java.lang.reflect.Field;

/** Reads and writes private fields of stand-in objects, looked up by name up the class chain. */
public final class Fields {

    private Fields() {
    }

    /** Sets a field (private or final alike), e.g. set(entity, "invisible", true). */
    public static void set(Object target, String name, Object value) {
        try {
            find(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return (T) find(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field find(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }
}
