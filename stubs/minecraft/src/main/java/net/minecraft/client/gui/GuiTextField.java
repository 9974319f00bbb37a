// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.client.gui;

import org.lwjgl.input.Keyboard;

/** A one-line text box with a cursor (no selection). */
public class GuiTextField extends Gui {

    private final int id;
    private final FontRenderer fontRendererInstance;
    public int field_146209_f;
    public int field_146210_g;
    private final int width;
    private final int height;
    private String text = "";
    private int maxStringLength = 32;
    private int cursorPosition;
    private int cursorCounter;
    private boolean isFocused;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.id = id;
        this.fontRendererInstance = font;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.width = width;
        this.height = height;
    }

    /** setText (cut to the maximum length) */
    public void func_146180_a(String value) {
        text = value.length() > maxStringLength ? value.substring(0, maxStringLength) : value;
        cursorPosition = text.length();
    }

    /** getText */
    public String func_146179_b() {
        return text;
    }

    /** setMaxStringLength */
    public void func_146203_f(int length) {
        maxStringLength = length;
        if (text.length() > length) func_146180_a(text);
    }

    /** drawTextBox: the text inside the box */
    public void func_146194_f() {
        // Unlike the game, no box, cursor or scrolling is drawn.
        fontRendererInstance.func_175063_a(text, field_146209_f + 4, field_146210_g + (height - 8) / 2, 0xE0E0E0);
    }

    /** mouseClicked: focus follows whether the click is inside */
    public void func_146192_a(int mouseX, int mouseY, int button) {
        // The game sets focus here only when the field may lose focus, and places the cursor at
        // the click; this stub always follows the hit and leaves the cursor.
        isFocused = mouseX >= field_146209_f && mouseX < field_146209_f + width
                && mouseY >= field_146210_g && mouseY < field_146210_g + height;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return isFocused;
    }

    /** setFocused */
    public void func_146195_b(boolean focused) {
        isFocused = focused;
    }

    /** textboxKeyTyped: edits when focused; true if the key was used */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!isFocused) return false;
        // Unlike the game, Ctrl shortcuts (select all, copy, paste, cut, word deletion) and Shift
        // selection are not handled.
        switch (keyCode) {
            case Keyboard.KEY_BACK:
                if (cursorPosition > 0) {
                    text = text.substring(0, cursorPosition - 1) + text.substring(cursorPosition);
                    cursorPosition--;
                }
                return true;
            case Keyboard.KEY_DELETE:
                if (cursorPosition < text.length()) {
                    text = text.substring(0, cursorPosition) + text.substring(cursorPosition + 1);
                }
                return true;
            case Keyboard.KEY_LEFT:
                cursorPosition = Math.max(0, cursorPosition - 1);
                return true;
            case Keyboard.KEY_RIGHT:
                cursorPosition = Math.min(text.length(), cursorPosition + 1);
                return true;
            case Keyboard.KEY_HOME:
                cursorPosition = 0;
                return true;
            case Keyboard.KEY_END:
                cursorPosition = text.length();
                return true;
            default:
                if (typedChar == '\u00a7' || typedChar < ' ' || typedChar == 127) return false;
                if (text.length() < maxStringLength) {
                    text = text.substring(0, cursorPosition) + typedChar + text.substring(cursorPosition);
                    cursorPosition++;
                }
                return true;
        }
    }

    /** updateCursorCounter: the cursor's blink tick */
    public void func_146178_a() {
        cursorCounter++;
    }
}
