package fr.elnonia.game.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;

/**
 * A multi-line text box: the text wraps at word breaks and the box grows
 * with it. Enter starts a new line; a grey hint shows while it is empty.
 *
 * The owner sets x, y and w every frame before {@link #draw}.
 */
public final class TextArea {

    private static final int PAD = 4;
    private static final int LINE = 10;
    /** The box is never shorter than this many lines. */
    private static final int MIN_LINES = 3;

    public int x, y, w;

    private final int maxLength;
    private String hint = "";
    private String text = "";
    private int caret;
    private boolean focused;
    /** Height of the last draw, for clicks that come between frames. */
    private int drawnHeight;

    public TextArea(int maxLength) {
        this.maxLength = maxLength;
    }

    public TextArea placeholder(String hint) {
        this.hint = hint;
        return this;
    }

    /** Replaces the contents, cut to the maximum length, with the caret at the end. */
    public void setText(String s) {
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        caret = text.length();
    }

    public String text() {
        return text;
    }

    public void focus(boolean on) {
        focused = on;
    }

    public boolean focused() {
        return focused;
    }

    public int height(FontRenderer f) {
        return boxHeight(lines(f).size());
    }

    private static int boxHeight(int lines) {
        return Math.max(MIN_LINES, lines) * LINE + PAD * 2 - 2;
    }

    public void draw(FontRenderer f) {
        List<int[]> lines = lines(f);
        drawnHeight = boxHeight(lines.size());
        // A one-pixel ring, in the accent while focused, around a dark well.
        Draw.roundedRect(x, y, x + w, y + drawnHeight, 3, focused ? Draw.ACCENT : 0xFF34343B);
        Draw.roundedRect(x + 1, y + 1, x + w - 1, y + drawnHeight - 1, 2, 0xFF1B1B20);
        if (text.isEmpty()) {
            f.func_175065_a(f.func_78269_a(hint, w - PAD * 2), x + PAD, y + PAD, 0xFF8A8A93, false);
        }
        int caretLine = 0;
        for (int i = 0; i < lines.size(); i++) {
            int[] l = lines.get(i);
            f.func_175065_a(text.substring(l[0], l[1]), x + PAD, y + PAD + i * LINE, 0xFFE4E4E7, false);
            // A caret at a wrap point belongs to the start of the next line.
            if (caret >= l[0] && caret <= l[1]) caretLine = i;
        }
        // The caret blinks every 500 ms while focused.
        if (focused && System.currentTimeMillis() / 500 % 2 == 0) {
            int[] l = lines.get(caretLine);
            int cx = x + PAD + f.func_78256_a(text.substring(l[0], caret));
            int cy = y + PAD + caretLine * LINE;
            Draw.fillF(cx, cy - 1, cx + 1, cy + 9, 0xFFE4E4E7);
        }
    }

    /**
     * The visual lines as {start, end} offsets into the text: one per written line, each wrapped
     * after the last space that fits, or mid-word when a word alone is too wide.
     */
    private List<int[]> lines(FontRenderer f) {
        List<int[]> out = new ArrayList<int[]>();
        int room = w - PAD * 2;
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? text.length() : newline;
            int s = start;
            while (s < end && f.func_78256_a(text.substring(s, end)) > room) {
                int cut = s + 1;
                while (cut < end && f.func_78256_a(text.substring(s, cut + 1)) <= room) cut++;
                int space = text.lastIndexOf(' ', cut - 1);
                // The space stays at the end of its line, so no line starts blank.
                if (space >= s) cut = space + 1;
                out.add(new int[] {s, cut});
                s = cut;
            }
            out.add(new int[] {s, end});
            if (newline < 0) return out;
            start = newline + 1;
        }
    }

    /** Focuses the box when the click is inside it, unfocuses it otherwise; returns the focus. */
    public boolean click(int mouseX, int mouseY) {
        focused = Draw.inside(mouseX, mouseY, x, y, w, drawnHeight);
        return focused;
    }

    /**
     * Edits with one key while focused: printable characters up to the maximum length, Enter for
     * a new line, Backspace and Delete, Left/Right, Home/End. Returns whether the key was used;
     * Escape never is, so the screen can still close.
     */
    public boolean typed(char c, int keyCode) {
        if (!focused) return false;
        switch (keyCode) {
            case 14: // Backspace
                if (caret > 0) {
                    text = text.substring(0, caret - 1) + text.substring(caret);
                    caret--;
                }
                return true;
            case 211: // Delete
                if (caret < text.length()) text = text.substring(0, caret) + text.substring(caret + 1);
                return true;
            case 203: // Left
                caret = Math.max(0, caret - 1);
                return true;
            case 205: // Right
                caret = Math.min(text.length(), caret + 1);
                return true;
            case 199: // Home
                caret = 0;
                return true;
            case 207: // End
                caret = text.length();
                return true;
            case 28: // Enter
            case 156: // keypad Enter
                insert('\n');
                return true;
            default:
                // Control characters and the formatting sign are not text.
                if (c < ' ' || c == 127 || c == '\u00a7') return false;
                insert(c);
                return true;
        }
    }

    private void insert(char c) {
        if (text.length() >= maxLength) return;
        text = text.substring(0, caret) + c + text.substring(caret);
        caret++;
    }
}
