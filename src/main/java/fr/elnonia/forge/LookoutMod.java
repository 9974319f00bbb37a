/*
 * Connects the Forge client lifecycle and event bus to a single LookoutGame. preInit picks the
 * config folder, and init builds the game, registers this object for events and adds the /lookout
 * command plus five mode shortcuts. Each handler narrows its raw event to the case it handles and
 * forwards it. Chat, tab-list, container-click and chat-Tab events are cancelled when the game's
 * call returns true. The handlers rely on preInit running before init, which the Forge lifecycle
 * ensures.
 */
package fr.elnonia.forge;

import fr.elnonia.game.LookoutGame;

import java.io.File;

import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.Slot;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Forge 1.8.9 entry point + the event shims. All behaviour lives in {@link LookoutGame}. */
@Mod(
        modid = LookoutMod.MODID,
        name = "Lookout",
        version = "1.0.1",
        clientSideOnly = true,
        acceptedMinecraftVersions = "[1.8.9]"
)
public final class LookoutMod {

    public static final String MODID = "lookout";

    /** Chat message type of action-bar messages, which are not passed on. */
    private static final byte ACTION_BAR = 2;

    /**
     * Set in preInit and read only in init, which Forge calls afterwards.
     */
    private File configDir;
    /**
     * Stays null until init, and the event handlers read it without a check.
     */
    private LookoutGame game;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        configDir = new File(event.getModConfigurationDirectory(), "lookout");
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        game = new LookoutGame(configDir, "forge");
        // Registration comes after the game is built, so no event handler can run while game is
        // still null.
        MinecraftForge.EVENT_BUS.register(this);
        ClientCommandHandler.instance.func_71560_a(new CommandBase() {
            @Override
            public String func_71517_b() {
                return "lookout";
            }

            @Override
            public String func_71518_a(ICommandSender sender) {
                return "/lookout";
            }

            @Override
            public void func_71515_b(ICommandSender sender, String[] args) {
                // The game receives one string: for example, args party and on give "/lookout
                // party on", and no args give "/lookout " with a trailing space.
                game.onCommand("/lookout " + String.join(" ", args));
            }

            @Override
            public boolean func_71519_b(ICommandSender sender) {
                return true;
            }
        });
        // Mode shortcuts: one CommandBase per name.
        for (final String shortcut : new String[] {"1s", "2s", "3s", "4s", "4v4"}) {
            // Each pass registers a separate command, and the anonymous class captures that pass's
            // final shortcut value.
            ClientCommandHandler.instance.func_71560_a(new CommandBase() {
                @Override
                public String func_71517_b() {
                    return shortcut;
                }

                @Override
                public String func_71518_a(ICommandSender sender) {
                    return "/" + shortcut;
                }

                @Override
                public void func_71515_b(ICommandSender sender, String[] args) {
                    // Any arguments are dropped, so "/2s extra" still forwards just "/2s".
                    game.onCommand("/" + shortcut);
                }

                @Override
                public boolean func_71519_b(ICommandSender sender) {
                    return true;
                }
            });
        }
        // The version text repeats the one in @Mod and must be changed together with it.
        LogManager.getLogger("Lookout").info("Lookout {} ready (backend {})", "1.0.1", game.backend());
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent event) {
        // Action-bar messages never reach onChat and are never cancelled. Because of
        // short-circuiting, onChat runs only for other types, and a true result hides the message.
        if (event.type != ACTION_BAR && game.onChat(event.message)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires at both START and END of each tick, so this filter makes onTick
        // run once per tick.
        if (event.phase == TickEvent.Phase.END) {
            game.onTick();
        }
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        if (event.world.field_72995_K) {
            game.onWorldChange();
        }
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        game.renderWorld(event.partialTicks);
    }

    @SubscribeEvent
    public void onOverlayPre(RenderGameOverlayEvent.Pre event) {
        // renderTab is called only for the player-list element. A true result suppresses the
        // vanilla list for this frame.
        if (event.type == RenderGameOverlayEvent.ElementType.PLAYER_LIST && game.renderTab()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onGuiMouse(GuiScreenEvent.MouseInputEvent.Pre event) {
        // Only presses inside container screens go further. Releases and any case where
        // GuiScreen.func_146272_n() returns true are ignored.
        if (!(event.gui instanceof GuiContainer) || !Mouse.getEventButtonState()
                || GuiScreen.func_146272_n()) {
            return;
        }
        int button = Mouse.getEventButton();
        // LWJGL numbers the left button 0 and the right button 1. Other buttons are not forwarded.
        if (button != 0 && button != 1) {
            return;
        }
        GuiContainer gui = (GuiContainer) event.gui;
        Slot slot = gui.getSlotUnderMouse();
        // Clicks outside any slot are not forwarded. A true result from windowClick cancels the
        // event, so the container never handles the click.
        if (slot != null && game.windowClick(gui.field_147002_h.field_75152_c,
                slot.field_75222_d, button, 0)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onScreenDrawn(GuiScreenEvent.DrawScreenEvent.Post event) {
        if (event.gui instanceof GuiChat) {
            game.chatScreenDrawn((GuiChat) event.gui);
        }
    }

    @SubscribeEvent
    public void onScreenKey(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        // Key releases and screens other than chat are left alone.
        if (!(event.gui instanceof GuiChat) || !Keyboard.getEventKeyState()) {
            return;
        }
        // Only Tab — every other key must fall through to the chat text field.
        if (Keyboard.getEventKey() == Keyboard.KEY_TAB
                && game.chatTab((GuiChat) event.gui)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onNameDrawn(RenderLivingEvent.Specials.Post<EntityLivingBase> event) {
        // Runs after the name tag of any living entity is drawn, passing its render-relative
        // coordinates.
        game.afterName(event.entity, event.x, event.y, event.z);
    }

    @SubscribeEvent
    public void onOverlayPost(RenderGameOverlayEvent.Post event) {
        // Post fires once per overlay element. Checking TEXT draws the HUD once per frame instead
        // of once per element.
        if (event.type == RenderGameOverlayEvent.ElementType.TEXT) {
            game.renderHud();
        }
    }
}
