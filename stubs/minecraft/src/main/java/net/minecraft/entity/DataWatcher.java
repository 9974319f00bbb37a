// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values by id (e.g. 7 = potion effect colour). */
public class DataWatcher {

    private final Map<Integer, Object> watchedObjects = new HashMap<Integer, Object>();

    /** getWatchableObjectInt (0 when unset) */
    public int func_75679_c(int id) {
        Object v = watchedObjects.get(id);
        return v instanceof Integer ? (Integer) v : 0;
    }
}
