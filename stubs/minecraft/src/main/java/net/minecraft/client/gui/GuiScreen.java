// Stand-in for the game: Minecraft 1.8.9 with Forge's input events (only what the mod uses).
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import standin.Record;

/** A screen. Opened with Minecraft.func_147108_a, which sets mc, width and height, then calls initGui. */
public class GuiScreen extends Gui {

    protected Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    private int eventButton = -1;
    private long lastMouseEvent;

    /** drawScreen */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
    }

    /** keyTyped: Escape closes the screen */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** mouseClicked */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
    }

    /** mouseReleased */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
    }

    /** mouseClickMove: dragging with a button held */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** setWorldAndResolution: then initGui */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146294_l = width;
        this.field_146295_m = height;
        func_73866_w_();
    }

    /** initGui */
    public void func_73866_w_() {
    }

    /** handleInput: every queued mouse then key event, each offered to Forge's event bus first */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) {
            if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.MouseInputEvent.Pre(this))) continue;
            func_146274_d();
        }
        while (Keyboard.next()) {
            if (MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.KeyboardInputEvent.Pre(this))) continue;
            func_146282_l();
        }
    }

    /** handleMouseInput: the current mouse event as a click, release or drag in GUI coordinates */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            lastMouseEvent = System.currentTimeMillis();
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1 && lastMouseEvent > 0L) {
            func_146273_a(x, y, eventButton, System.currentTimeMillis() - lastMouseEvent);
        }
    }

    /** handleKeyboardInput: a key press becomes keyTyped */
    public void func_146282_l() throws IOException {
        if (Keyboard.getEventKeyState()) {
            func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    /** updateScreen: once per tick */
    public void func_73876_c() {
    }

    /** onGuiClosed */
    public void func_146281_b() {
    }

    /** drawDefaultBackground */
    public void func_146276_q_() {
    }

    /** drawBackground */
    public void func_146278_c(int tint) {
    }

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** isCtrlKeyDown */
    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    /** isShiftKeyDown */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** setClipboardString: recorded as "clipboard: ..." */
    public static void func_146275_d(String text) {
        Record.add("clipboard: " + text);
    }
}
