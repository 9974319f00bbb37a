// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/** Lit TNT. */
public class EntityTNTPrimed extends Entity {

    public EntityTNTPrimed(World world) {
        super(world);
        setSize(0.98F, 0.98F);
    }
}
