// Stand-in for the game: not a Minecraft class. The keyboard and mouse a run drives.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/**
 * Keys held and mouse/key events for the open screen. Key codes are LWJGL's (Keyboard.KEY_*);
 * mouse buttons held count as key code button - 100 (as the game's key bindings do). Positions
 * are given in GUI coordinates, as a screen sees them.
 */
public final class Input {

    /** One input event as LWJGL reports it. */
    public static final class Event {

        public static final Event NONE = new Event(-1, false, '\0', 0, 0, 0);

        /** Key code, or mouse button (-1 for a move or wheel event). */
        public final int code;
        /** Pressed (true) or released. */
        public final boolean down;
        public final char character;
        /** Window pixels, y up from the bottom. */
        public final int x;
        public final int y;
        public final int dwheel;

        Event(int code, boolean down, char character, int x, int y, int dwheel) {
            this.code = code;
            this.down = down;
            this.character = character;
            this.x = x;
            this.y = y;
            this.dwheel = dwheel;
        }
    }

    private static final Deque<Event> MOUSE = new ArrayDeque<Event>();
    private static final Deque<Event> KEYS = new ArrayDeque<Event>();
    private static final Set<Integer> HELD = new HashSet<Integer>();
    private static int pointerX;
    private static int pointerY;

    private Input() {
    }

    /** Holds a key down or lets it go (e.g. hold(Keyboard.KEY_TAB, true) shows the tab list). */
    public static synchronized void hold(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public static synchronized boolean isDown(int key) {
        return HELD.contains(key);
    }

    /** Moves the pointer to a GUI point (what drawScreen gets as mouseX/mouseY). */
    public static void point(int guiX, int guiY) {
        int[] at = window(guiX, guiY);
        synchronized (Input.class) {
            pointerX = at[0];
            pointerY = at[1];
        }
    }

    /** A click (press then release) at a GUI point, handed to the open screen. */
    public static void click(int guiX, int guiY, int button) {
        point(guiX, guiY);
        synchronized (Input.class) {
            MOUSE.add(new Event(button, true, '\0', pointerX, pointerY, 0));
            MOUSE.add(new Event(button, false, '\0', pointerX, pointerY, 0));
        }
        dispatch();
    }

    /** A drag with a button held from one GUI point to another, in two moves, handed to the open screen. */
    public static void drag(int fromX, int fromY, int toX, int toY, int button) {
        point(fromX, fromY);
        synchronized (Input.class) {
            MOUSE.add(new Event(button, true, '\0', pointerX, pointerY, 0));
        }
        // The pointer passes halfway first: the game reports each mouse move, often several
        // between two frames.
        point((fromX + toX) / 2, (fromY + toY) / 2);
        synchronized (Input.class) {
            MOUSE.add(new Event(-1, false, '\0', pointerX, pointerY, 0));
        }
        point(toX, toY);
        synchronized (Input.class) {
            MOUSE.add(new Event(-1, false, '\0', pointerX, pointerY, 0));
            MOUSE.add(new Event(button, false, '\0', pointerX, pointerY, 0));
        }
        dispatch();
    }

    /** A wheel turn at a GUI point (positive = away from the user), handed to the open screen. */
    public static void scroll(int guiX, int guiY, int dwheel) {
        point(guiX, guiY);
        synchronized (Input.class) {
            MOUSE.add(new Event(-1, false, '\0', pointerX, pointerY, dwheel));
        }
        dispatch();
    }

    /** A key press and release, handed to the open screen. */
    public static void key(int key, char character) {
        synchronized (Input.class) {
            KEYS.add(new Event(key, true, character, 0, 0, 0));
            KEYS.add(new Event(key, false, '\0', 0, 0, 0));
        }
        dispatch();
    }

    /** Types each character of the text as a key press. */
    public static void type(String text) {
        for (char c : text.toCharArray()) key(0, c);
    }

    public static synchronized Event nextMouse() {
        return MOUSE.poll();
    }

    public static synchronized Event nextKey() {
        return KEYS.poll();
    }

    public static synchronized int pointerX() {
        return pointerX;
    }

    public static synchronized int pointerY() {
        return pointerY;
    }

    /** The pointer in GUI coordinates: {x, y}. */
    public static int[] pointer() {
        Minecraft mc = Minecraft.func_71410_x();
        int[] size = Host.guiSize();
        return new int[] {pointerX() * size[0] / mc.field_71443_c,
            size[1] - pointerY() * size[1] / mc.field_71440_d - 1};
    }

    /** Lets the open screen handle the queued events (like the game each frame); without one they are dropped. */
    private static void dispatch() {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen == null) {
            synchronized (Input.class) {
                MOUSE.clear();
                KEYS.clear();
            }
            return;
        }
        try {
            screen.func_146269_k();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The window pixel (y up from the bottom) that the game maps back to this GUI point. */
    private static int[] window(int guiX, int guiY) {
        Minecraft mc = Minecraft.func_71410_x();
        int[] size = Host.guiSize();
        int x = (int) Math.ceil((double) guiX * mc.field_71443_c / size[0]);
        int y = (int) Math.ceil((double) (size[1] - 1 - guiY) * mc.field_71440_d / size[1]);
        return new int[] {x, y};
    }
}
