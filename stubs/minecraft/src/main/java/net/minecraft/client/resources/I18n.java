// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

/** The game's translations; here only the few English ones the mod looks up, others stay as keys. */
public class I18n {

    private static final Map<String, String> EN = new HashMap<String, String>();

    static {
        EN.put("container.chest", "Chest");
        EN.put("container.chestDouble", "Large Chest");
        EN.put("container.enderchest", "Ender Chest");
        EN.put("container.inventory", "Inventory");
    }

    /** format */
    public static String func_135052_a(String key, Object... args) {
        String text = EN.containsKey(key) ? EN.get(key) : key;
        try {
            return args.length == 0 ? text : String.format(text, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + text;
        }
    }
}
