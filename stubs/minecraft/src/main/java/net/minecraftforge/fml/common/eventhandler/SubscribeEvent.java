// Stand-in for the game: Forge 1.8.9 event handler annotation.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {

    /** Whether the handler still gets events an earlier handler cancelled. */
    boolean receiveCanceled() default false;
}
