// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.settings;

/** The options. */
public class GameSettings {

    /** keyBindAttack */
    public KeyBinding field_74312_F = new KeyBinding("key.attack", -100, "key.categories.gameplay");
    /** keyBindUseItem */
    public KeyBinding field_74313_G = new KeyBinding("key.use", -99, "key.categories.gameplay");
    /** keyBindPlayerList: Tab */
    public KeyBinding field_74321_H = new KeyBinding("key.playerlist", 15, "key.categories.multiplayer");
    /** hideGUI: F1 */
    public boolean field_74319_N;
    /** thirdPersonView: 0 first person */
    public int field_74320_O;
    /** guiScale: 0 auto, else the largest factor allowed */
    public int field_74335_Z;
    /** renderDistanceChunks */
    public int field_151451_c = 12;
    /** language: the locale code, e.g. "en_US" */
    public String field_74363_ab = "en_US";
}
