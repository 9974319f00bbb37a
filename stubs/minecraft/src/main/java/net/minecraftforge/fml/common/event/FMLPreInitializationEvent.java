// Stand-in for the game: Forge 1.8.9 pre-initialisation event.
package net.minecraftforge.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent {

    private final File configDirectory;

    /** @param configDirectory the Forge config directory ("config" under the game directory) */
    public FMLPreInitializationEvent(File configDirectory) {
        this.configDirectory = configDirectory;
    }

    public File getModConfigurationDirectory() {
        return configDirectory;
    }
}
