// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.world;

import net.minecraft.util.IChatComponent;

public interface IWorldNameable {

    /** getName: the raw name or translation key */
    String func_70005_c_();

    /** getDisplayName: the title shown */
    IChatComponent func_145748_c_();
}
