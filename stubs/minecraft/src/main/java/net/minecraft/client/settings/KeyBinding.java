// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.settings;

import standin.Input;

/** A control bound to a key (or to a mouse button: -100 left, -99 right). */
public class KeyBinding {

    private final String keyDescription;
    private final int keyCode;
    private final String keyCategory;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyDescription = description;
        this.keyCode = keyCode;
        this.keyCategory = category;
    }

    /** isKeyDown: held now (see standin.Input.hold) */
    public boolean func_151470_d() {
        return Input.isDown(keyCode);
    }
}
