package fr.elnonia.core.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Captures and re-applies the numbers that place the panels, each as X, Y and
 * Scale fields. They are listed by reflection so a new panel is carried along
 * automatically. Colours, opacity and behaviour stay out.
 */
public final class Layout {

    private Layout() {}

    /** A persisted panel-placement field: public int, not static, named *X / *Y / *Scale. */
    private static boolean panelField(Field f) {
        // getFields lists only public members. The static and public checks keep the rule
        // explicit.
        if (f.getType() != int.class || Modifier.isStatic(f.getModifiers()) || !Modifier.isPublic(f.getModifiers())) {
            return false;
        }
        String n = f.getName();
        if (n.equals("menuScale")) {
            return false; // a global UI-size preference, not a panel placement
        }
        // The suffix test is case-sensitive. Any public int field ending in X, Y or Scale is
        // carried along.
        return n.endsWith("X") || n.endsWith("Y") || n.endsWith("Scale");
    }

    /** The panel placement of the supplied config as {name: number}. */
    public static Map<String, Integer> capture(LookoutConfig config) {
        // Keeps the order getFields returns. The JVM does not promise that order.
        Map<String, Integer> out = new LinkedHashMap<String, Integer>();
        for (Field f : LookoutConfig.class.getFields()) {
            if (panelField(f)) {
                try {
                    out.put(f.getName(), f.getInt(config));
                } catch (IllegalAccessException e) {
                }
            }
        }
        return out;
    }

    /**
     * Writes a stored placement into the supplied config. Missing entries keep
     * their current value; values are clamped rather than dropped.
     */
    public static void apply(Map<String, ?> layout, LookoutConfig config) {
        if (layout == null) {
            return;
        }
        for (Field f : LookoutConfig.class.getFields()) {
            if (panelField(f)) {
                Object v = layout.get(f.getName());
                // Missing entries and non-numeric values leave the field as it is.
                if (v instanceof Number) {
                    // Any Number is rounded, so a JSON 12.6 becomes 13.
                    int value = (int) Math.round(((Number) v).doubleValue());
                    // Scales are held to 25 to 400 and positions to -1 to 10000. For example, a
                    // stored scale of 500 becomes 400.
                    int min = f.getName().endsWith("Scale") ? 25 : -1;
                    int max = f.getName().endsWith("Scale") ? 400 : 10000;
                    try {
                        f.setInt(config, Math.max(min, Math.min(max, value)));
                    } catch (IllegalAccessException e) {
                    }
                }
            }
        }
    }
}
