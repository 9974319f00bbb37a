// Stand-in for the game: Minecraft 1.8.9 client (only what the mod uses).
package net.minecraft.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;
import standin.Record;

/**
 * The client: one instance holding the player, the world, the open screen and the game's
 * services. The window is 854x480 until a run changes field_71443_c/field_71440_d. The game
 * directory is the system property standin.gamedir (default: the working directory). Private
 * state: currentServerData (see standin.Host.server).
 */
public class Minecraft {

    private static Minecraft theMinecraft;

    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    public GuiIngame field_71456_v;
    public GuiScreen field_71462_r;
    public FontRenderer field_71466_p;
    public GameSettings field_71474_y = new GameSettings();
    public MovingObjectPosition field_71476_x;
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public final File field_71412_D = new File(System.getProperty("standin.gamedir", "."));

    private final TextureManager renderEngine = new TextureManager();
    private final SoundHandler mcSoundHandler = new SoundHandler();
    private final RenderManager renderManager = new RenderManager();
    private final RenderItem renderItem = new RenderItem();
    private final SkinManager skinManager = new SkinManager();
    private final Framebuffer framebufferMc = new Framebuffer(854, 480, true);
    private final MinecraftSessionService sessionService = new MinecraftSessionService() {
        @Override
        public GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) {
            return profile;
        }

        @Override
        public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile,
                boolean requireSecure) {
            return new HashMap<MinecraftProfileTexture.Type, MinecraftProfileTexture>();
        }
    };
    private ServerData currentServerData;

    private Minecraft() {
        field_71466_p = new FontRenderer(field_71474_y, new ResourceLocation("textures/font/ascii.png"),
                renderEngine, false);
        field_71456_v = new GuiIngame(this);
    }

    /** getMinecraft */
    public static synchronized Minecraft func_71410_x() {
        if (theMinecraft == null) theMinecraft = new Minecraft();
        return theMinecraft;
    }

    /** isGuiEnabled: false while F1 hides the HUD */
    public static boolean func_71382_s() {
        return theMinecraft == null || !theMinecraft.field_71474_y.field_74319_N;
    }

    /**
     * displayGuiScreen: closes the open screen, then opens this one sized to the GUI (null leaves
     * none open). Recorded as "screen: Name" or "screen: none".
     */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        Record.add("screen: " + (screen == null ? "none" : name(screen)));
        if (screen != null) {
            ScaledResolution res = new ScaledResolution(this);
            screen.func_146280_a(this, res.func_78326_a(), res.func_78328_b());
        }
    }

    private static String name(GuiScreen screen) {
        String simple = screen.getClass().getSimpleName();
        return simple.isEmpty() ? screen.getClass().getName().substring(screen.getClass().getName().lastIndexOf('.') + 1)
                : simple;
    }

    /** getNetHandler: the player's connection, null off-server */
    public NetHandlerPlayClient func_147114_u() {
        return field_71439_g == null ? null : field_71439_g.field_71174_a;
    }

    /** getCurrentServerData */
    public ServerData func_147104_D() {
        return currentServerData;
    }

    /** getRenderManager */
    public RenderManager func_175598_ae() {
        return renderManager;
    }

    /** getRenderItem */
    public RenderItem func_175599_af() {
        return renderItem;
    }

    /** getRenderViewEntity: the camera, the player here */
    public Entity func_175606_aa() {
        return field_71439_g;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return renderEngine;
    }

    /** getSoundHandler */
    public SoundHandler func_147118_V() {
        return mcSoundHandler;
    }

    /** getSkinManager */
    public SkinManager func_152342_ad() {
        return skinManager;
    }

    /** getSessionService: no network here, so profiles gain no textures */
    public MinecraftSessionService func_152347_ac() {
        return sessionService;
    }

    /** addScheduledTask: runs the task now, on the calling thread */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        ListenableFutureTask<Object> future = ListenableFutureTask.create(Executors.callable(task));
        future.run();
        return future;
    }

    /** getFramebuffer */
    public Framebuffer func_147110_a() {
        return framebufferMc;
    }

    /** shutdown: recorded as "shutdown" */
    public void func_71400_g() {
        Record.add("shutdown");
    }
}
