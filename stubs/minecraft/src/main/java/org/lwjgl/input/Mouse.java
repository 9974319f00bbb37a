// Stand-in for the game: LWJGL 2 mouse (only what the mod uses). Events come from standin.Input.
package org.lwjgl.input;

import standin.Input;

/** The current mouse event, in window pixels with y counted up from the bottom. */
public class Mouse {

    private static Input.Event event = Input.Event.NONE;

    /** Moves to the next queued mouse event; false when there is none. */
    public static boolean next() {
        Input.Event e = Input.nextMouse();
        if (e == null) return false;
        event = e;
        return true;
    }

    /** The button of the event, -1 for a move or wheel event. */
    public static int getEventButton() {
        return event.code;
    }

    /** True for a press. */
    public static boolean getEventButtonState() {
        return event.down;
    }

    public static int getEventDWheel() {
        return event.dwheel;
    }

    public static int getEventX() {
        return event.x;
    }

    public static int getEventY() {
        return event.y;
    }

    public static int getX() {
        return Input.pointerX();
    }

    public static int getY() {
        return Input.pointerY();
    }

    public static boolean isButtonDown(int button) {
        return Input.isDown(button - 100);
    }
}
