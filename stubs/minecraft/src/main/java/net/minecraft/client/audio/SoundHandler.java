// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;
import standin.Record;

/** Plays sounds; here each is recorded as "sound: name". */
public class SoundHandler {

    /** playSound */
    public void func_147682_a(ISound sound) {
        ResourceLocation at = sound.func_147650_b();
        Record.add("sound: " + ("minecraft".equals(at.func_110624_b()) ? at.func_110623_a() : at.toString()));
    }
}
