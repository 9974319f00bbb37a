// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.item;

/** A kind of item; one shared instance per kind (see Items), compared with ==. */
public class Item {

    /** English name, the stack's display name. */
    protected String name = "Item";
    protected int maxStackSize = 64;

    @Override
    public String toString() {
        return name;
    }
}
