// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {

    /** getSoundLocation */
    ResourceLocation func_147650_b();

    /** getVolume */
    float func_147653_e();

    /** getPitch */
    float func_147655_f();

    /** getAttenuationType */
    AttenuationType func_147656_j();

    enum AttenuationType {
        NONE, LINEAR
    }
}
