// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/** A fireball in flight. */
public abstract class EntityFireball extends Entity {

    public EntityFireball(World world) {
        super(world);
        setSize(1.0F, 1.0F);
    }
}
