// Stand-in for the game: not a Minecraft class. Sets up what a server would send and drives the client.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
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
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * What a run needs around the mod: loading it as FML would, joining a server, the tab list,
 * sidebar, entities, blocks and chest windows a server would send, chat from the server, lines
 * the player types, and the client's tick and frame (which fire Forge's events).
 */
public final class Host {

    private static final String SIDEBAR = "sidebar";

    private Host() {
    }

    /** Calls the mod's @Mod.EventHandler methods as FML does: pre-init (with this config directory), then init. */
    public static void loadMod(Object mod, File configDir) {
        call(mod, new FMLPreInitializationEvent(configDir));
        call(mod, new FMLInitializationEvent());
    }

    private static void call(Object mod, Object event) {
        for (Method m : mod.getClass().getMethods()) {
            if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(event)) {
                invoke(m, mod, event);
            }
        }
    }

    /** Calls a handler as the game would: what it throws comes out unwrapped. */
    public static void invoke(Method m, Object target, Object event) {
        try {
            m.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Joins a server at this address as this player: a world, the local player at 0,64,0, its
     * connection and its own tab entry; then fires WorldEvent.Load.
     */
    public static EntityPlayerSP join(String address, String name, UUID uuid) {
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient net = new NetHandlerPlayClient();
        WorldClient world = new WorldClient(net);
        EntityPlayerSP player = new EntityPlayerSP(mc, world, net, new GameProfile(uuid, name));
        mc.field_71441_e = world;
        mc.field_71439_g = player;
        addEntity(player, 0, 64, 0);
        server(address);
        addTab(name, uuid, null, null, null, 0, WorldSettings.GameType.SURVIVAL);
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        return player;
    }

    /**
     * Moves to a new world on the same server (as a server sends when changing lobby or game):
     * entities, scoreboard and blocks start empty, the player and tab entries stay; then fires
     * WorldEvent.Load.
     */
    public static WorldClient changeWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP player = player();
        WorldClient world = new WorldClient(player.field_71174_a);
        mc.field_71441_e = world;
        addEntity(player, player.field_70165_t, player.field_70163_u, player.field_70161_v);
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
        return world;
    }

    /** Leaves the server: no world, player or server address. */
    public static void leave() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.field_71441_e = null;
        mc.field_71439_g = null;
        server(null);
    }

    /** Sets the address of the server being played (null: none). */
    public static void server(String address) {
        Fields.set(Minecraft.func_71410_x(), "currentServerData",
                address == null ? null : new ServerData("Minecraft Server", address, false));
    }

    /**
     * Adds (or replaces) a tab-list entry. A non-null team is created on the scoreboard when
     * missing, given this prefix and suffix, and the player is put in it.
     */
    public static NetworkPlayerInfo addTab(String name, UUID uuid, String team, String prefix, String suffix,
            int ping, WorldSettings.GameType gameType) {
        NetworkPlayerInfo info = new NetworkPlayerInfo(new GameProfile(uuid, name));
        Fields.set(info, "responseTime", ping);
        Fields.set(info, "gameType", gameType);
        Map<UUID, NetworkPlayerInfo> entries = Fields.get(player().field_71174_a, "playerInfoMap");
        entries.put(uuid, info);
        if (team != null) joinTeam(name, team, prefix, suffix);
        return info;
    }

    /** Removes a player's tab-list entry and team membership. */
    public static void removeTab(String name) {
        Map<UUID, NetworkPlayerInfo> entries = Fields.get(player().field_71174_a, "playerInfoMap");
        for (Iterator<NetworkPlayerInfo> it = entries.values().iterator(); it.hasNext(); ) {
            if (name.equals(it.next().func_178845_a().getName())) it.remove();
        }
        Map<String, ScorePlayerTeam> memberships = Fields.get(scoreboard(), "teamMemberships");
        ScorePlayerTeam old = memberships.remove(name);
        if (old != null) Fields.<Set<String>>get(old, "membershipSet").remove(name);
    }

    /** Puts an entry (a player name) in a team, made when missing, with this prefix and suffix. */
    public static ScorePlayerTeam joinTeam(String name, String team, String prefix, String suffix) {
        Scoreboard board = scoreboard();
        Map<String, ScorePlayerTeam> teams = Fields.get(board, "teams");
        ScorePlayerTeam t = teams.get(team);
        if (t == null) {
            t = new ScorePlayerTeam(board, team);
            teams.put(team, t);
        }
        Fields.set(t, "namePrefix", prefix == null ? "" : prefix);
        Fields.set(t, "nameSuffix", suffix == null ? "" : suffix);
        Map<String, ScorePlayerTeam> memberships = Fields.get(board, "teamMemberships");
        ScorePlayerTeam old = memberships.put(name, t);
        if (old != null) Fields.<Set<String>>get(old, "membershipSet").remove(name);
        Fields.<Set<String>>get(t, "membershipSet").add(name);
        return t;
    }

    /** Sets the tab list's header and footer (null: none). */
    public static void tabHeader(String header, String footer) {
        Object tab = Minecraft.func_71410_x().field_71456_v.func_175181_h();
        Fields.set(tab, "field_175256_i", header == null ? null : new ChatComponentText(header));
        Fields.set(tab, "field_175255_h", footer == null ? null : new ChatComponentText(footer));
    }

    /**
     * Shows a sidebar with this title and these lines, top first (null title: no sidebar). Each
     * line is an entry of its own, scored so the first is on top.
     */
    public static void sidebar(String title, String... lines) {
        Scoreboard board = scoreboard();
        ScoreObjective[] slots = Fields.get(board, "objectiveDisplaySlots");
        Map<String, ScoreObjective> objectives = Fields.get(board, "scoreObjectives");
        Map<String, Map<ScoreObjective, Score>> scores = Fields.get(board, "entitiesScoreObjectives");
        ScoreObjective old = objectives.remove(SIDEBAR);
        if (old != null) {
            for (Map<ScoreObjective, Score> byObjective : scores.values()) byObjective.remove(old);
        }
        slots[1] = null;
        if (title == null) return;
        ScoreObjective objective = new ScoreObjective(board, SIDEBAR);
        Fields.set(objective, "displayName", title);
        objectives.put(SIDEBAR, objective);
        slots[1] = objective;
        for (int i = 0; i < lines.length; i++) {
            String entry = lines[i];
            while (board.func_96510_d(entry).containsKey(objective)) entry += "\u00a7r";
            Score score = new Score(board, objective, entry);
            Fields.set(score, "scorePoints", lines.length - i);
            board.func_96510_d(entry).put(objective, score);
        }
    }

    /** Adds another player to the world at a position (its skin and game mode come from its tab entry). */
    public static EntityOtherPlayerMP addPlayer(String name, UUID uuid, double x, double y, double z) {
        return addEntity(new EntityOtherPlayerMP(world(), new GameProfile(uuid, name)), x, y, z);
    }

    /** Adds an entity to the world at a position (players also join the player list). */
    public static <T extends Entity> T addEntity(T entity, double x, double y, double z) {
        World world = world();
        entity.field_70170_p = world;
        entity.field_70165_t = entity.field_70142_S = x;
        entity.field_70163_u = entity.field_70137_T = y;
        entity.field_70161_v = entity.field_70136_U = z;
        if (!world.field_72996_f.contains(entity)) world.field_72996_f.add(entity);
        if (entity instanceof EntityPlayer && !world.field_73010_i.contains(entity)) {
            world.field_73010_i.add((EntityPlayer) entity);
        }
        return entity;
    }

    /** Removes an entity from the world and marks it dead. */
    public static void removeEntity(Entity entity) {
        World world = world();
        world.field_72996_f.remove(entity);
        world.field_73010_i.remove(entity);
        entity.field_70128_L = true;
    }

    /** Places a block (air removes one); its chunk counts as loaded from then on. */
    public static void setBlock(int x, int y, int z, Block block) {
        World world = world();
        Map<Long, Chunk> chunks = Fields.get(world, "chunks");
        long key = (long) (x >> 4) << 32 | (z >> 4) & 0xffffffffL;
        Chunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new Chunk(world, x >> 4, z >> 4);
            chunks.put(key, chunk);
        }
        ExtendedBlockStorage[] sections = chunk.func_76587_i();
        ExtendedBlockStorage section = sections[y >> 4];
        if (section == null) {
            section = new ExtendedBlockStorage(y >> 4 << 4, true);
            sections[y >> 4] = section;
        }
        Block[] blocks = Fields.get(section, "blocks");
        int index = (y & 15) << 8 | (z & 15) << 4 | x & 15;
        boolean was = blocks[index] != null && blocks[index] != Blocks.field_150350_a;
        boolean is = block != null && block != Blocks.field_150350_a;
        blocks[index] = is ? block : null;
        int count = Fields.<Integer>get(section, "blockRefCount");
        Fields.set(section, "blockRefCount", count + (is ? 1 : 0) - (was ? 1 : 0));
    }

    /**
     * Opens a chest window from the server: this window id, title (shown as is) and slots (the
     * array's length is the chest's size; nulls are empty). The player's own slots follow the
     * chest's in the container.
     */
    public static ContainerChest openChest(int windowId, String title, ItemStack... slots) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP player = player();
        InventoryBasic chest = new InventoryBasic(title, true, slots.length);
        for (int i = 0; i < slots.length; i++) chest.func_70299_a(i, slots[i]);
        mc.func_147108_a(new GuiChest(player.field_71071_by, chest));
        player.field_71070_bA.field_75152_c = windowId;
        return (ContainerChest) player.field_71070_bA;
    }

    /** Puts the mouse over a slot of the open container window (-1: over none). */
    public static void hoverSlot(int slotNumber) {
        GuiContainer gui = (GuiContainer) Minecraft.func_71410_x().field_71462_r;
        Fields.set(gui, "theSlot", slotNumber < 0 ? null : gui.field_147002_h.func_75139_a(slotNumber));
    }

    /** A chat line from the server (section-sign codes allowed). */
    public static void chat(String text) {
        chat(new ChatComponentText(text), (byte) 0);
    }

    /**
     * A message from the server: 0 chat, 1 system, 2 action bar. Forge's event comes first; a line
     * no handler cancelled is shown (action bar: recorded as "actionbar: ...").
     */
    public static void chat(IChatComponent message, byte type) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(type, message);
        if (MinecraftForge.EVENT_BUS.post(event) || event.message == null) return;
        if (type == 2) {
            Record.add("actionbar: " + event.message.func_150254_d());
        } else {
            Minecraft.func_71410_x().field_71456_v.func_146158_b().func_146227_a(event.message);
        }
    }

    /** The player types a line in chat and presses Enter: a client command runs, anything else goes to the server. */
    public static void type(String line) {
        EntityPlayerSP player = player();
        if (ClientCommandHandler.instance.func_71556_a(player, line) == 0) player.func_71165_d(line);
    }

    /**
     * One client tick: ClientTickEvent START, the open screen's update, ClientTickEvent END. Each
     * entity's last-tick position becomes its current one (positions themselves only move when a
     * run sets them); as in the game's entity update, a living entity's hurt counter counts down
     * and its arm swing runs its 6 ticks.
     */
    public static void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        GuiScreen screen = mc.field_71462_r;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.field_71441_e != null) {
            for (Entity e : mc.field_71441_e.field_72996_f) {
                e.field_70142_S = e.field_70165_t;
                e.field_70137_T = e.field_70163_u;
                e.field_70136_U = e.field_70161_v;
                if (!(e instanceof EntityLivingBase)) continue;
                EntityLivingBase living = (EntityLivingBase) e;
                if (living.field_70737_aN > 0) living.field_70737_aN--;
                if (!living.field_82175_bq || ++living.field_110158_av >= 6) {
                    living.field_110158_av = 0;
                    living.field_82175_bq = false;
                }
            }
        }
        if (screen != null) screen.func_73876_c();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame: in a world, the camera is put at the player, each other living entity within
     * 64 blocks gets RenderLivingEvent.Specials.Post (its name tag, at its position relative to
     * the camera), then RenderWorldLastEvent, then the HUD overlay events (TEXT, and PLAYER_LIST
     * while the player-list key is held); then the open screen with its DrawScreenEvent.Post.
     */
    public static void frame() {
        Minecraft mc = Minecraft.func_71410_x();
        float partialTicks = 0.0F;
        if (mc.field_71441_e != null) {
            EntityPlayerSP player = mc.field_71439_g;
            RenderManager camera = mc.func_175598_ae();
            if (player != null) {
                camera.field_78730_l = player.field_70165_t;
                camera.field_78731_m = player.field_70163_u;
                camera.field_78728_n = player.field_70161_v;
                camera.field_78735_i = player.field_70177_z;
                camera.field_78732_j = player.field_70125_A;
            }
            for (Entity e : new ArrayList<Entity>(mc.field_71441_e.field_72996_f)) {
                if (!(e instanceof EntityLivingBase) || e == player
                        || player != null && e.func_70068_e(player) > 64 * 64) {
                    continue;
                }
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Specials.Post<EntityLivingBase>(
                        (EntityLivingBase) e, e.field_70165_t - camera.field_78730_l,
                        e.field_70163_u - camera.field_78731_m, e.field_70161_v - camera.field_78728_n));
            }
            MinecraftForge.EVENT_BUS.post(new RenderWorldLastEvent(partialTicks));
            if (Minecraft.func_71382_s() || mc.field_71462_r != null) {
                RenderGameOverlayEvent parent = new RenderGameOverlayEvent(partialTicks, new ScaledResolution(mc));
                if (!overlay(parent, RenderGameOverlayEvent.ElementType.ALL, false)) {
                    overlay(parent, RenderGameOverlayEvent.ElementType.TEXT, true);
                    if (mc.field_71474_y.field_74321_H.func_151470_d()) {
                        overlay(parent, RenderGameOverlayEvent.ElementType.PLAYER_LIST, true);
                    }
                    MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(parent,
                            RenderGameOverlayEvent.ElementType.ALL));
                }
            }
        }
        GuiScreen screen = mc.field_71462_r;
        if (screen != null) {
            int[] at = Input.pointer();
            screen.func_73863_a(at[0], at[1], partialTicks);
            MinecraftForge.EVENT_BUS.post(new GuiScreenEvent.DrawScreenEvent.Post(screen, at[0], at[1], partialTicks));
        }
    }

    /** Pre (and, when not cancelled and asked, Post) of one HUD element; true when Pre was cancelled. */
    private static boolean overlay(RenderGameOverlayEvent parent, RenderGameOverlayEvent.ElementType type, boolean post) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Pre(parent, type))) return true;
        if (post) MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(parent, type));
        return false;
    }

    /** The GUI size now: {width, height}. */
    public static int[] guiSize() {
        ScaledResolution res = new ScaledResolution(Minecraft.func_71410_x());
        return new int[] {res.func_78326_a(), res.func_78328_b()};
    }

    /** The offline-mode uuid of a name (version 3), as servers give players without an account. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static EntityPlayerSP player() {
        EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        if (player == null) throw new IllegalStateException("not on a server: call Host.join first");
        return player;
    }

    private static World world() {
        World world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) throw new IllegalStateException("not in a world: call Host.join first");
        return world;
    }

    private static Scoreboard scoreboard() {
        return world().func_96441_U();
    }
}
