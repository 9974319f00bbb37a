// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.potion;

public class Potion {

    /** moveSpeed */
    public static final Potion field_76424_c = new Potion(1);
    /** jump */
    public static final Potion field_76430_j = new Potion(8);

    /** id */
    public final int field_76415_H;

    protected Potion(int id) {
        this.field_76415_H = id;
    }
}
