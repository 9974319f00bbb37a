// Stand-in for the game: Forge 1.8.9 living-entity render events (only Specials.Post).
package net.minecraftforge.client.event;

import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Event;

public abstract class RenderLivingEvent<T extends EntityLivingBase> extends Event {

    public final EntityLivingBase entity;
    public final double x;
    public final double y;
    public final double z;

    public RenderLivingEvent(EntityLivingBase entity, double x, double y, double z) {
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Around the name tag of a living entity. */
    public abstract static class Specials<T extends EntityLivingBase> extends RenderLivingEvent<T> {

        public Specials(EntityLivingBase entity, double x, double y, double z) {
            super(entity, x, y, z);
        }

        /** After the name tag is drawn, with the render-relative position. */
        public static class Post<T extends EntityLivingBase> extends Specials<T> {

            public Post(EntityLivingBase entity, double x, double y, double z) {
                super(entity, x, y, z);
            }
        }
    }
}
