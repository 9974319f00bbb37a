// Stand-in for the game: Forge 1.8.9 screen events (only those the mod handles).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {

    public final GuiScreen gui;

    public GuiScreenEvent(GuiScreen gui) {
        this.gui = gui;
    }

    public static class DrawScreenEvent extends GuiScreenEvent {

        public final int mouseX;
        public final int mouseY;
        public final float renderPartialTicks;

        public DrawScreenEvent(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
            super(gui);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.renderPartialTicks = renderPartialTicks;
        }

        /** After the screen has drawn itself. */
        public static class Post extends DrawScreenEvent {

            public Post(GuiScreen gui, int mouseX, int mouseY, float renderPartialTicks) {
                super(gui, mouseX, mouseY, renderPartialTicks);
            }
        }
    }

    public static class MouseInputEvent extends GuiScreenEvent {

        public MouseInputEvent(GuiScreen gui) {
            super(gui);
        }

        /** Before the screen handles a mouse event; cancelling keeps it from the screen. */
        @Cancelable
        public static class Pre extends MouseInputEvent {

            public Pre(GuiScreen gui) {
                super(gui);
            }
        }
    }

    public static class KeyboardInputEvent extends GuiScreenEvent {

        public KeyboardInputEvent(GuiScreen gui) {
            super(gui);
        }

        /** Before the screen handles a key event; cancelling keeps it from the screen. */
        @Cancelable
        public static class Pre extends KeyboardInputEvent {

            public Pre(GuiScreen gui) {
                super(gui);
            }
        }
    }
}
