// Stand-in for the game: LWJGL 2 keyboard (only what the mod uses). Events come from standin.Input.
package org.lwjgl.input;

import standin.Input;

/** Key codes (the real LWJGL values) and the current key event. */
public class Keyboard {

    public static final int KEY_ESCAPE = 1;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_T = 20;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_SLASH = 53;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_SPACE = 57;
    public static final int KEY_F1 = 59;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_PRIOR = 201;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_NEXT = 209;
    public static final int KEY_DELETE = 211;

    private static Input.Event event = Input.Event.NONE;
    private static boolean repeatEvents;

    /** Moves to the next queued key event; false when there is none. */
    public static boolean next() {
        Input.Event e = Input.nextKey();
        if (e == null) return false;
        event = e;
        return true;
    }

    public static int getEventKey() {
        return event.code;
    }

    public static char getEventCharacter() {
        return event.character;
    }

    /** True for a press, false for a release. */
    public static boolean getEventKeyState() {
        return event.down;
    }

    public static boolean isKeyDown(int key) {
        return Input.isDown(key);
    }

    public static void enableRepeatEvents(boolean enable) {
        repeatEvents = enable;
    }
}
