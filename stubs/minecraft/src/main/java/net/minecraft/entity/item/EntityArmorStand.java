// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity.item;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** An armour stand (servers use invisible ones to float text). Private state: contents (held, boots..helmet). */
public class EntityArmorStand extends EntityLivingBase {

    private final ItemStack[] contents = new ItemStack[5];

    public EntityArmorStand(World world) {
        super(world);
        setSize(0.5F, 1.975F);
    }

    @Override
    public ItemStack func_70694_bm() {
        return contents[0];
    }

    @Override
    public ItemStack func_82169_q(int slot) {
        return contents[slot + 1];
    }
}
