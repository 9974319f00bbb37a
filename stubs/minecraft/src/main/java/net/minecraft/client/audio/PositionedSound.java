// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

/**
 * Unlike the game's class, this keeps no position, repeat flag or repeat delay.
 */
public abstract class PositionedSound implements ISound {

    protected final ResourceLocation field_147664_a;
    protected float field_147662_b = 1.0F;
    protected float field_147663_c = 1.0F;
    protected ISound.AttenuationType field_147666_i = ISound.AttenuationType.LINEAR;

    protected PositionedSound(ResourceLocation location) {
        this.field_147664_a = location;
    }

    @Override
    public ResourceLocation func_147650_b() {
        return field_147664_a;
    }

    @Override
    public float func_147653_e() {
        return field_147662_b;
    }

    @Override
    public float func_147655_f() {
        return field_147663_c;
    }

    @Override
    public AttenuationType func_147656_j() {
        return field_147666_i;
    }
}
