// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.potion;

public class PotionEffect {

    private final int potionID;
    private final int duration;
    private final int amplifier;

    public PotionEffect(int potionID, int duration, int amplifier) {
        this.potionID = potionID;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    /** getPotionID */
    public int func_76456_a() {
        return potionID;
    }

    /** getDuration */
    public int func_76459_b() {
        return duration;
    }

    /** getAmplifier: 0 for level I */
    public int func_76458_c() {
        return amplifier;
    }
}
