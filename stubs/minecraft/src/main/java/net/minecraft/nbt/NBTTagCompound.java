// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values of an item's tag: numbers, strings and nested compounds. */
public class NBTTagCompound extends NBTBase {

    /**
     * Keeps insertion order, unlike the game's hash map, so keys are listed in the order they were
     * set.
     */
    private final Map<String, Object> tagMap = new LinkedHashMap<String, Object>();

    /** setTag */
    public void func_74782_a(String key, NBTBase value) {
        tagMap.put(key, value);
    }

    /** setInteger */
    public void func_74768_a(String key, int value) {
        tagMap.put(key, value);
    }

    /** setString */
    public void func_74778_a(String key, String value) {
        tagMap.put(key, value);
    }

    /** hasKey */
    public boolean func_74764_b(String key) {
        return tagMap.containsKey(key);
    }

    /** getInteger (0 when absent) */
    public int func_74762_e(String key) {
        Object v = tagMap.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    /** getString ("" when absent) */
    public String func_74779_i(String key) {
        Object v = tagMap.get(key);
        return v instanceof String ? (String) v : "";
    }

    /** getCompoundTag (empty when absent) */
    public NBTTagCompound func_74775_l(String key) {
        Object v = tagMap.get(key);
        return v instanceof NBTTagCompound ? (NBTTagCompound) v : new NBTTagCompound();
    }

    /** removeTag */
    public void func_82580_o(String key) {
        tagMap.remove(key);
    }

    @Override
    public NBTBase func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, Object> e : tagMap.entrySet()) {
            Object v = e.getValue();
            copy.tagMap.put(e.getKey(), v instanceof NBTBase ? ((NBTBase) v).func_74737_b() : v);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound && tagMap.equals(((NBTTagCompound) o).tagMap);
    }

    @Override
    public int hashCode() {
        return tagMap.hashCode();
    }

    @Override
    public String toString() {
        // Prints key=value pairs as Java's map does, not the game's key:value form.
        return tagMap.toString();
    }
}
