/*
 * Tracks what a client sees during a team bed match and draws the HUD panels built from it:
 * teammates, team upgrades and traps, the build height limit, an arrow to the base, and the ender
 * chest and team chest contents. The owner is expected to call tick() each client tick, chat() and
 * serverLine() with chat text, drawAll() in the HUD pass and renderWorld() in the world pass.
 * tick() snapshots an open chest's contents, confirms or rejects recent block placements against
 * the height limit, scans the world layer at that limit for tinting, and searches for the base
 * bed. The draw methods read those fields and never change the world. useSave, useShared and
 * useRoles wire in persistence, height sharing and role tags, and onWorldChange() drops most
 * per-world state.
 */
package fr.elnonia.game;

import fr.elnonia.core.chat.TeamUpgrades;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.HeightLimits;
import fr.elnonia.core.stats.GameMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ResourceLocation;

/**
 * The in-game HUD panels: team overview, upgrades, height limit, base arrow
 * and the contents of the ender chest and team chest. Keeps the state these
 * read (sidebar scans, observed containers, map tracking) in one place.
 */
final class GamePanels {

    private final LookoutConfig config;
    private final LobbyReader lobby;
    /**
     * Consulted through inBedwarsGame(), together with the lobby's own check; both must be true
     * before any game-only tracking or drawing runs.
     */
    private final BooleanSupplier inGame;
    /**
     * Package-visible, so other code can feed it upgrade data; onWorldChange() resets it and the
     * upgrades panel reads its upgrade and trap lists.
     */
    final TeamUpgrades upgrades = new TeamUpgrades();
    /**
     * Last known ender chest contents; null means never seen, which the chest panel shows as "not
     * seen" rather than "empty".
     */
    private ItemStack[] ender;
    private ItemStack[] teamChest;

    GamePanels(LookoutConfig config, LobbyReader lobby, BooleanSupplier inGame) {
        this.config = config;
        this.lobby = lobby;
        this.inGame = inGame;
    }

    /** Verbose state line for debugging. */
    String debugLine() {
        // Builds one line of §-coloured key/value pairs; calling heights() here can trigger the
        // lazy load of the bundled height list.
        Minecraft mc = Minecraft.func_71410_x();
        String open = "-";
        // The open-container part is filled only while the player's current container is a chest
        // container; otherwise it stays "-".
        if (mc.field_71439_g != null && mc.field_71439_g.field_71070_bA instanceof ContainerChest) {
            IInventory inv = ((ContainerChest) mc.field_71439_g.field_71070_bA).func_85151_d();
            open = inv.func_70005_c_() + " / " + inv.func_145748_c_().getClass().getSimpleName();
        }
        return "§7beds: §f" + teamsNow().size() + "§7 teams | ender: §f" + (ender != null)
                + "§7 | team chest: §f" + (teamChest != null) + "§7 | in game: §f" + inBedwarsGame()
                + "§7 | upgrades: §f" + upgrades.upgrades().size() + "§7 | open: §f" + open
                + "\n§7height: §f" + heights().limit() + "§7 | map: §f" + heights().map()
                + "§7 | overlay: §f" + config.heightOverlay + "§7 | tinted: §f" + limitBlocks.size();
    }

    /** Clear observed state when the world changes. */
    void onWorldChange() {
        // Clearing base and baseIsBed, and zeroing gameTicks, restarts the bed search window in
        // watchBase; ironAlerted is reset so the all-iron alert can fire once more in the next
        // game.
        pending.clear();
        // The height tables, chatMap, duel and the limit scan are kept here; scanLimitLayer
        // notices a new world object on its own and starts over.
        base = null; baseIsBed = false; ironAlerted = false; gameTicks = 0;
        upgrades.reset();
        gear.clear();
        ender = null;
        teamChest = null;
    }

    /** Per-tick: watch the open container for ender chest / team chest contents. */
    void tick() {
        // The order is fixed: watchDeposit needs only the player, while the height and base
        // watchers also need a world, so each guard checks just what that watcher reads.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) watchDeposit(mc);
        if (mc.field_71439_g != null && mc.field_71441_e != null) watchHeight(mc);
        if (mc.field_71439_g != null && mc.field_71441_e != null) watchBase(mc);
        // Everything below runs only while a chest-type container is open.
        if (mc.field_71439_g == null || !(mc.field_71439_g.field_71070_bA instanceof ContainerChest))
            return;
        IInventory inv = ((ContainerChest) mc.field_71439_g.field_71070_bA).func_85151_d();
        // Identify the container by its translation key, raw name or shown title.
        net.minecraft.util.IChatComponent name = inv.func_145748_c_();
        // Only a translation component carries a key; for other names key stays empty, so the key
        // checks below simply fail and the raw name or shown title decides.
        String key = name instanceof net.minecraft.util.ChatComponentTranslation
                ? ((net.minecraft.util.ChatComponentTranslation) name).func_150268_i() : "";
        // The title has formatting codes stripped and is trimmed so it can be compared against
        // plain words and translated names.
        String title = EnumChatFormatting.func_110646_a(name.func_150260_c()).trim();
        String raw = inv.func_70005_c_() == null ? "" : inv.func_70005_c_();
        // An ender chest is recognised by its translation key, its raw inventory name, the English
        // title or the title in the current language, whichever matches first.
        boolean isEnder = key.equals("container.enderchest") || raw.equals("container.enderchest")
                || title.equalsIgnoreCase("Ender Chest")
                || title.equalsIgnoreCase(I18n.func_135052_a("container.enderchest"));
        // A team chest counts only during a game and never when the container was already taken as
        // an ender chest; any container key or raw name starting with "container.chest" qualifies,
        // as do the listed titles.
        boolean isTeam = !isEnder && inBedwarsGame()
                && (key.startsWith("container.chest") || raw.startsWith("container.chest")
                    || title.equalsIgnoreCase("Chest") || title.equalsIgnoreCase("Large Chest")
                    || title.equalsIgnoreCase(I18n.func_135052_a("container.chestDouble"))
                    || title.equalsIgnoreCase(I18n.func_135052_a("container.chest"))
                    || title.toLowerCase(java.util.Locale.ROOT).contains("team chest"));
        // Fallback when the name says nothing: the block the container was opened from.
        if (mc.field_71439_g.field_71070_bA != lastContainer) {
            lastContainer = mc.field_71439_g.field_71070_bA;
            openedBlock = blockLookedAt(mc);
        }
        // The block only decides when neither name test matched, so a container with a recognised
        // name is never overruled by where the crosshair was.
        if (!isEnder && !isTeam && openedBlock != null) {
            isEnder = openedBlock == Blocks.field_150477_bB;
            isTeam = !isEnder && inBedwarsGame()
                    && (openedBlock == Blocks.field_150486_ae || openedBlock == Blocks.field_150447_bR);
        }
        // Any other container leaves both snapshots as they were.
        if (!isEnder && !isTeam)
            return;
        // A fresh array sized to the inventory, filled through func_77946_l for each non-null
        // slot, so the stored snapshot is its own array and not the inventory's storage.
        ItemStack[] copy = new ItemStack[inv.func_70302_i_()];
        for (int i = 0; i < copy.length; i++) {
            ItemStack s = inv.func_70301_a(i);
            copy[i] = s == null ? null : s.func_77946_l();
        }
        // The snapshot is replaced on every tick the container stays open, so what remains after
        // closing is its last state.
        if (isEnder) ender = copy;
        else teamChest = copy;
    }

    /**
     * No-op until useSave is called; learned() runs it right after writing the height data into
     * config.
     */
    private Runnable save = () -> { };
    void useSave(Runnable save) { this.save = save; }

    // ----- height limit ----------------------------------------------------------

    private static final class Placed {
        final BlockPos pos;
        final Block block; // what to look for in the world to confirm it placed
        final long at;
        boolean seen;
        Placed(BlockPos pos, Block block, long at) {
            this.pos = pos; this.block = block; this.at = at;
        }
    }

    /**
     * Capped at eight entries by watchHeight and cleared whenever play is not in a game.
     */
    private final List<Placed> pending = new java.util.ArrayList<>();
    /**
     * lastPlaceAt and lastPlaceY describe the newest tracked placement, so chat lines within 1500
     * ms can be tied to it; limitLineAt is when the last limit line arrived, which watchHeight
     * compares with each placement's time.
     */
    private long lastPlaceAt, limitLineAt;
    private int lastPlaceY;

    // Heights shared from elsewhere, and where learned ones are handed on;
    // wired in by the mod.
    private java.util.function.Supplier<java.util.Map<String, Integer>> sharedHeights =
            java.util.Collections::emptyMap;
    /**
     * Receives a map key and a learned limit; learned() calls it only when both are known.
     */
    private java.util.function.BiConsumer<String, Integer> shareHeight = (m, l) -> { };
    /**
     * Compared by identity with what sharedHeights returns, so HeightLimits.useShared runs only
     * when the supplier hands out a different map object.
     */
    private java.util.Map<String, Integer> sharedSeen;

    /**
     * Replaces both default hooks; until then nothing is shared in either direction.
     */
    void useShared(java.util.function.Supplier<java.util.Map<String, Integer>> shared,
                   java.util.function.BiConsumer<String, Integer> share) {
        sharedHeights = shared;
        shareHeight = share;
    }

    private HeightLimits heights;

    /**
     * Built lazily on first use: first from the limits stored in config, then the bundled list
     * from the classpath resource is layered in; a missing resource or a read error leaves only
     * the config data.
     */
    private HeightLimits heights() {
        if (heights == null) {
            heights = new HeightLimits(config.heightLimits);
            // The bundled list of known limits; learned ones come on top.
            try (java.io.InputStream in =
                         GamePanels.class.getResourceAsStream("/lookout/heights/hypixel.properties")) {
                if (in != null) {
                    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    heights.useBundled(HeightLimits.parseList(
                            new String(buf.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)));
                }
            } catch (java.io.IOException ignored) { }
        }
        return heights;
    }

    /** Persist the learned height and share it. */
    private void learned() {
        // The order matters: the serialised table goes into config before save runs, so the save
        // hook persists the new value.
        config.heightLimits = heights().save();
        save.run();
        // Only a limit learned for the current map is shared, and only when a map name is known to
        // key it.
        Integer mine = heights().learnedHere();
        if (mine != null && heights().map() != null)
            shareHeight.accept(heights().map(), mine);
    }

    private static final java.util.regex.Pattern MAP_LINE =
            java.util.regex.Pattern.compile("^Map: (.+)$");
    // The sidebar line with the date followed by the server id.
    private static final java.util.regex.Pattern SERVER_LINE =
            java.util.regex.Pattern.compile("^\\d{2}/\\d{2}/\\d{2}\\s+(\\S+)$");

    /**
     * Scope for stored heights: "hypixel", "compmc" (or "compmc-duel" during a
     * duel), otherwise the server address itself.
     */
    private String serverHost() {
        // The address is lowercased and becomes the empty string when no server data or address is
        // present, so the substring tests below simply fail.
        net.minecraft.client.multiplayer.ServerData data =
                Minecraft.func_71410_x().func_147104_D();
        String ip = data != null && data.field_78845_b != null
                ? data.field_78845_b.toLowerCase(java.util.Locale.ROOT) : "";
        // Ranked mode from the lobby forces the shared ranked scope even when the address does not
        // contain either ranked substring.
        boolean compmc = lobby.mode() == GameMode.RANKED
                || ip.contains("compmc") || ip.contains("rankedbw");
        if (compmc) return duel ? "compmc-duel" : "compmc"; // duels keep their own heights
        // Any other address is used verbatim as its own scope, so two addresses for one server
        // keep separate heights.
        return ip.contains("hypixel") ? "hypixel" : ip;
    }

    /** Height key for the current server and map. */
    private String mapKey() {
        // The map may be null here when no map has been seen yet; the key is still formed from the
        // scope and that value.
        String map = mapName();
        return HeightLimits.key(serverHost(), map);
    }

    private String lastMap;
    /**
     * Maps a sidebar server id to the last map seen with it, so a later board for the same id
     * without a map line still resolves.
     */
    private final java.util.Map<String, String> mapByServer = new java.util.HashMap<>();

    /** The map being played: the sidebar's "Map:" line, remembered per server
     * id so a board without that line still names it. */
    String mapName() {
        // On compMC the map named in chat is used.
        if (chatMap != null && serverHost().startsWith("compmc")) return chatMap;
        // Both values are taken from the last matching sidebar line, since later lines overwrite
        // earlier matches.
        String serverId = null;
        String map = null;
        for (String l : lobby.sidebar()) {
            // Formatting codes and every character outside printable ASCII are removed so
            // decorative glyphs cannot stop the anchored patterns from matching.
            String plain = EnumChatFormatting.func_110646_a(l)
                    .replaceAll("[^\\x20-\\x7E]", "").trim();
            java.util.regex.Matcher m = MAP_LINE.matcher(plain);
            if (m.matches()) map = m.group(1).trim();
            m = SERVER_LINE.matcher(plain);
            if (m.matches()) serverId = m.group(1);
        }
        // With a board showing "Map: Castle" and server id m12, m12 maps to Castle; a later board
        // for m12 without a map line returns Castle, and an unknown id with no map line returns
        // whatever map was seen last, possibly null.
        if (map != null) {
            lastMap = map;
            if (serverId != null) mapByServer.put(serverId, map);
        } else if (serverId != null && mapByServer.containsKey(serverId)) {
            map = mapByServer.get(serverId);
        } else {
            map = lastMap; // no map line and an unknown server: keep what we had
        }
        return map;
    }

    /**
     * The shared-height check runs even outside a game, so heights shared from elsewhere are in
     * place before the next game starts.
     */
    private void watchHeight(Minecraft mc) {
        HeightLimits h = heights();
        // Pick up heights shared from elsewhere.
        java.util.Map<String, Integer> shared = sharedHeights.get();
        if (shared != sharedSeen) { sharedSeen = shared; h.useShared(shared); }
        String key = mapKey();
        // Outside a game nothing is tracked, and old placements are dropped so they cannot be
        // judged against a later limit.
        if (!inBedwarsGame()) { pending.clear(); return; }
        // enterMap is called every tick with the current key, so a map change switches the limit
        // in effect on the next tick.
        h.enterMap(key);
        scanLimitLayer(mc, h.limit()); // refresh the tinted blocks at the limit
        long now = System.currentTimeMillis();
        java.util.Iterator<Placed> it = pending.iterator();
        while (it.hasNext()) {
            Placed p = it.next();
            // Each pending placement is resolved by what is at its position now: the expected
            // block, field_150350_a after having been seen, or neither until a timeout.
            Block at = mc.field_71441_e.func_180495_p(p.pos).func_177230_c();
            if (at == p.block) {
                p.seen = true;
                // Tint a block placed at the limit right away, not after the next scan.
                Integer lim = h.limit();
                // The 4096 cap matches the one in scanLimitLayer, keeping the overlay set bounded.
                if (lim != null && p.pos.func_177956_o() == lim && config.heightOverlay
                        && limitBlocks.size() < 4096) limitBlocks.add(p.pos);
                // A block still in place after 2500 ms counts as kept, but only if no limit line
                // arrived at or after its click; a click at 1000 ms followed by a line at 1200 ms
                // gives limitLineAt 1200, so it is not counted.
                if (now - p.at > 2500) {
                    if (limitLineAt < p.at && h.kept(p.pos.func_177956_o()))
                        learned(); // survived, no refusal line followed
                    it.remove();
                }
            } else if (p.seen && at == Blocks.field_150350_a) {
                // Placed, then gone again soon without us attacking: the server refused it.
                if (now - p.at <= 1500 && !mc.field_71474_y.field_74312_F.func_151470_d()
                        && h.refused(p.pos.func_177958_n(), p.pos.func_177956_o(), p.pos.func_177952_p()))
                    learned();
                it.remove();
            } else if (now - p.at > (p.seen ? 2500 : 600)) it.remove();
        }
        // Track the block we are trying to place with the held item.
        if (mc.field_71462_r != null || !mc.field_71474_y.field_74313_G.func_151470_d()) return;
        ItemStack held = mc.field_71439_g.func_70694_bm();
        MovingObjectPosition hit = mc.field_71476_x;
        // Only block items aimed at a block face are tracked; items, air and entity hits are
        // ignored.
        if (held == null || !(held.func_77973_b() instanceof ItemBlock) || hit == null
                || hit.field_72313_a != MovingObjectPosition.MovingObjectType.BLOCK) return;
        // The target is the neighbour of the hit block on the struck face, the cell a placed block
        // would fill.
        BlockPos target = hit.func_178782_a().func_177972_a(hit.field_178784_b);
        // Only an empty target cell is tracked, and at most eight at a time.
        if (!mc.field_71441_e.func_175623_d(target) || pending.size() >= 8) return;
        for (Placed p : pending) if (p.pos.equals(target)) return; // holding-RMB repeats
        // The expected block comes from the held item, so watchHeight can later compare it with
        // what the world shows at that cell.
        pending.add(new Placed(target, ((ItemBlock) held.func_77973_b()).func_179223_d(), now));
        lastPlaceAt = now;
        lastPlaceY = target.func_177956_o();
    }

    // ----- height from chat ------------------------------------------------------

    private static final java.util.regex.Pattern BUILD_ABOVE =
            java.util.regex.Pattern.compile("(?i)build above y\\s*=\\s*(\\d+)");
    /**
     * Set by serverLine and read by mapName, but only under the ranked scopes.
     */
    private String chatMap; // map named in the server's own chat, e.g. duel lines

    /** Server lines that name the next map; mapName only uses them on compMC. */
    private static final java.util.regex.Pattern WON_VOTE =
            java.util.regex.Pattern.compile("^(.{1,40}) won the vote!$");
    private static final java.util.regex.Pattern SENDING =
            java.util.regex.Pattern.compile("^Sending you to (.{1,40})\\.\\.\\.$");
    private static final java.util.regex.Pattern DUEL_START =
            java.util.regex.Pattern.compile("^Starting duel vs .+ on (.{1,40})\\.\\.\\.$");

    /**
     * Decides between the two ranked scopes in serverHost, so duels keep their own learned
     * heights.
     */
    private boolean duel;

    /** Colon-free server lines: a duel starting, a match found, or the map
     * picked by vote or being sent to. */
    void serverLine(String plain) {
        // Lines containing a colon are skipped, as are null lines, so player chat never changes
        // the map or the duel flag.
        if (plain == null || plain.contains(":")) return;
        String t = plain.trim();
        java.util.regex.Matcher m = DUEL_START.matcher(t);
        // A duel start sets the duel flag and the map in one step.
        if (m.matches()) { duel = true; chatMap = m.group(1).trim(); return; }
        // A found match clears both the flag and the map, so mapName falls back to the sidebar
        // until a vote or send line names one.
        if (t.equals("Match Found!")) { duel = false; chatMap = null; return; }
        m = WON_VOTE.matcher(t);
        // The vote and send patterns are tried in turn, and either one ends duel mode.
        if (!m.matches()) m = SENDING.matcher(t);
        if (m.matches()) { duel = false; chatMap = m.group(1).trim(); }
    }

    /** Whether a compMC duel is being played. */
    boolean inDuel() { return duel; }

    /**
     * Height limit lines from chat: "build above y = N" gives the limit for
     * this server, and other height messages right after a placement mark
     * that placement's height as refused.
     */
    void chat(String plain) {
        if (plain == null) return;
        java.util.regex.Matcher above = BUILD_ABOVE.matcher(plain);
        // Only colon-free lines can carry the limit, so a player typing the phrase cannot set it.
        if (!plain.contains(":") && above.find()) {
            int n = Integer.parseInt(above.group(1));
            long now = System.currentTimeMillis();
            // Right after our own placement the limit must lie below that block.
            if (now - lastPlaceAt <= 1500 && n >= lastPlaceY) n = lastPlaceY - 1;
            // Recording the time lets watchHeight see that a refusal line followed a placement, so
            // that placement is not learned as kept.
            limitLineAt = now;
            if (heights().toldExact(serverHost(), n)) learned();
            return;
        }
        // Other colon-free height messages count only within 1500 ms of our last placement, and
        // only when "height" appears together with "limit", "build" or "place"; they then mark the
        // last placement's y as refused.
        if (!plain.contains(":") && System.currentTimeMillis() - lastPlaceAt <= 1500) {
            String low = plain.toLowerCase(java.util.Locale.ROOT);
            if (low.contains("height") && (low.contains("limit") || low.contains("build") || low.contains("place"))) {
                limitLineAt = System.currentTimeMillis();
                if (heights().told(lastPlaceY)) learned();
            }
        }
    }

    /**
     * In demo mode the limit is 104 and the feet are at 99, giving 5 blocks left drawn in yellow;
     * n above 5 is green, 3 to 5 yellow, 2 or less red, and values below 0 are shown as 0.
     */
    private int[] drawHeight(int sw, int sh, boolean demo) {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.gui.FontRenderer font = fr.elnonia.game.gui.CleanFont.of("height");
        Integer limit = demo ? Integer.valueOf(104) : heights().limit();
        int feet = demo ? 99 : (mc.field_71439_g == null ? 99 : (int) Math.floor(mc.field_71439_g.field_70163_u));
        // A blank custom label falls back to the translated default text.
        String words = config.heightLabel.trim().isEmpty()
                ? fr.elnonia.core.i18n.I18n.t("height.label_default") : config.heightLabel.trim();
        // With no known limit the count shows a grey "?", and the two-line style replaces it with
        // the translated unknown text.
        String left = "§7?";
        if (limit != null) {
            int n = limit - feet;
            left = (n > 5 ? "§a" : n > 2 ? "§e" : "§c") + Math.max(0, n);
        }
        boolean two = "TWO_LINES".equals(config.heightStyle);
        String first, second;
        if (two) {
            first = "§7" + words;
            second = limit == null ? "§7" + fr.elnonia.core.i18n.I18n.t("height.unknown") : left;
        } else {
            first = "§7" + words + " " + left;
            second = "";
        }
        int iconW = config.heightIcon ? 14 : 0;
        int lines = second.isEmpty() ? 1 : 2;
        // The box fits the wider line plus the optional 14 px icon and padding on both sides; an
        // empty second line adds no width.
        int bw = PAD + iconW + Math.max(font.func_78256_a(first), font.func_78256_a(second)) + PAD;
        int bh = PAD + lines * LINE + PAD - 1;
        float k = config.heightScale / 100f;
        int w = Math.round(bw * k), h = Math.round(bh * k);
        // A negative position means the default anchor, right edge or a third of the screen down;
        // otherwise the position is clamped so the scaled box stays on screen.
        int x = config.heightX < 0 ? sw - w - PAD : Math.min(config.heightX, sw - w);
        int y = config.heightY < 0 ? sh / 3 : Math.min(config.heightY, sh - h);
        // A box larger than the screen is pinned to the left and top edges.
        x = Math.max(0, x);
        y = Math.max(0, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        // The panel and its contents are drawn in unscaled units inside the translate and scale,
        // so the returned box is the scaled size.
        fr.elnonia.game.gui.Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("height"));
        // The 12 px icon is centred vertically in the box.
        if (config.heightIcon) item(new ItemStack(Blocks.field_150468_ap), PAD, (bh - 12) / 2, 12);
        fr.elnonia.game.gui.Draw.hud(font, first, PAD + iconW, PAD, -1, config.textShadow);
        if (!second.isEmpty()) fr.elnonia.game.gui.Draw.hud(font, second, PAD + iconW, 14, -1, config.textShadow);
        GlStateManager.func_179121_F();
        return new int[] { x, y, w, h };
    }

    // ----- near-base arrow ---------------------------------------------------------

    private double[] base; // x, y, z
    private int gameTicks;
    private boolean baseIsBed;

    /** The base is the nearest bed found early in the game; until one is
     * found, where we stood stands in for it. */
    private void watchBase(Minecraft mc) {
        if (!inBedwarsGame()) return;
        gameTicks++;
        // Look once a second during the first minute, until a bed is found.
        if (baseIsBed || gameTicks < 20 || gameTicks % 20 != 0 || gameTicks > 1200) return;
        if (mc.field_71439_g.func_175149_v() || mc.field_71439_g.func_82150_aj()) return;
        BlockPos me = new BlockPos(mc.field_71439_g);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Checks a 65 by 65 by 17 box around the player, 71,825 lookups per scan, keeping the bed
        // with the smallest squared distance; ties keep the first one found.
        for (int dx = -32; dx <= 32; dx++)
            for (int dz = -32; dz <= 32; dz++)
                for (int dy = -8; dy <= 8; dy++) {
                    BlockPos p = me.func_177982_a(dx, dy, dz);
                    if (mc.field_71441_e.func_180495_p(p).func_177230_c() != Blocks.field_150324_C) continue;
                    double d = dx*dx + dy*dy + dz*dz;
                    if (d < bestD) { bestD = d; best = p; }
                }
        if (best != null) {
            base = new double[] { best.func_177958_n() + 0.5, best.func_177956_o(), best.func_177952_p() + 0.5 };
            baseIsBed = true;
        } else if (base == null) base = new double[] { mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v };
    }

    /**
     * Demo values are an angle of 30 degrees and 42 m; in play the distance is horizontal only,
     * the y coordinate is ignored.
     */
    private int[] drawBase(int sw, int sh, boolean demo) {
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.gui.FontRenderer font = fr.elnonia.game.gui.CleanFont.of("base");
        double angle = 30;
        int dist = 42;
        if (!demo && base != null && mc.field_71439_g != null) {
            double dx = base[0] - mc.field_71439_g.field_70165_t;
            double dz = base[2] - mc.field_71439_g.field_70161_v;
            dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // atan2(-dx, dz) is the world yaw of the base; subtracting our yaw
            // rotates the arrow to point behind us when we face away from it.
            double toBase = Math.toDegrees(Math.atan2(-dx, dz));
            angle = toBase - mc.field_71439_g.field_70177_z;
        }
        // Under 6 m the dial shows an item instead of the arrow; dx 3 and dz 4 give 5 m, which
        // counts as home.
        boolean home = dist < 6;
        String text = home ? "§a" + fr.elnonia.core.i18n.I18n.t("base.home") : "§f" + dist + "m";
        String title = "§7" + fr.elnonia.core.i18n.I18n.t("base.title");
        int dial = 18; // size of the arrow's dial
        // 26 px leaves room for the 18 px dial with 4 px on each side, then the wider of the title
        // and distance text plus 4 px.
        int bw = 26 + Math.max(font.func_78256_a(title), font.func_78256_a(text)) + 4;
        int bh = 26;
        float k = config.baseScale / 100f;
        int w = Math.round(bw * k), h = Math.round(bh * k);
        // By default the panel is centred horizontally, 40 px from the top.
        int x = config.baseX < 0 ? sw / 2 - w / 2 : Math.min(config.baseX, sw - w);
        int y = config.baseY < 0 ? 40 : Math.min(config.baseY, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        fr.elnonia.game.gui.Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("base"));
        // The dial spans 4 to 22, so its centre is at 13, the pivot the arrow is rotated around.
        float cx = 4 + dial / 2f, cy = 4 + dial / 2f;
        fr.elnonia.game.gui.Draw.roundedRect(4, 4, 4 + dial, 4 + dial, 9, 0x40000000);
        if (home) {
            item(new ItemStack(Items.field_151104_aV), 5, 5, 16);
        } else {
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(cx, cy, 0f);
            GlStateManager.func_179114_b((float) angle, 0, 0, 1);
            // The colour is forced fully opaque whatever alpha baseColor might carry.
            arrow(0xFF000000 | baseColor());
            GlStateManager.func_179121_F();
        }
        fr.elnonia.game.gui.Draw.hud(font, title, 4 + dial + 4, 4, -1, config.textShadow);
        fr.elnonia.game.gui.Draw.hud(font, text, 4 + dial + 4, 14, -1, config.textShadow);
        // Colour is reset to white before the pop so later drawing is not tinted.
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
        return new int[] { x, y, w, h };
    }

    /**
     * Colour of the base arrow: the accent, one of the fixed colours, or by
     * default our own team colour from the player list.
     */
    private int baseColor() {
        // "ACCENT" gives the accent colour, "0" to "7" pick a fixed colour, and anything else,
        // including null, uses the team colour.
        String c = config.baseColor;
        if ("ACCENT".equals(c)) return fr.elnonia.game.gui.Draw.ACCENT & 0xFFFFFF;
        if (c != null && c.matches("[0-7]")) return OVERLAY_RGB[c.charAt(0) - '0'];
        // Our own team colour code, turned into the chat colour's RGB.
        for (fr.elnonia.core.lobby.LobbyPlayer p : lobby.players())
            if (p.self && p.teamColor != 'f' && p.teamColor != '\0') {
                // Turns a chat colour digit into RGB: bit 3 adds 85 to every channel, bits 2, 1
                // and 0 add 170 to red, green and blue; 'c' is 12, giving 255, 85, 85 or 0xFF5555,
                // and 6 gets 85 extra red, giving 0xFFAA00.
                int i = "0123456789abcdef".indexOf(Character.toLowerCase(p.teamColor));
                if (i >= 0) {
                    int j = ((i >> 3) & 1) * 85, r = ((i >> 2) & 1) * 170 + j,
                            g = ((i >> 1) & 1) * 170 + j, b = (i & 1) * 170 + j;
                    if (i == 6) r += 85;
                    return (r << 16) | (g << 8) | b;
                }
                // Only the first own entry with a colour is used; a character that is not a hex
                // digit falls through to the accent.
                break;
            }
        return fr.elnonia.game.gui.Draw.ACCENT & 0xFFFFFF;
    }

    /** An arrow pointing up, drawn at the current transform. */
    private static void arrow(int argb) {
        // Each channel is taken out of the packed ARGB value and scaled to 0..1.
        float a = (argb >>> 24) / 255f, r = (argb >> 16 & 0xFF) / 255f,
                g = (argb >> 8 & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer wr = tess.func_178180_c();
        // Texturing is turned off so the vertices show only their colour, and turned back on after
        // drawing.
        GlStateManager.func_179147_l();
        GlStateManager.func_179090_x();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        wr.func_181668_a(org.lwjgl.opengl.GL11.GL_TRIANGLES, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181706_f);
        // Two triangles share the spine from (0,-7) to (0,3); the right one is 30% darker for a
        // shaded look, and with screen y growing downward the tip points up.
        wr.func_181662_b(0, -7, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(-5, 6, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(0, 3, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(0, -7, 0).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(0, 3, 0).func_181666_a(r * 0.7f, g * 0.7f, b * 0.7f, a).func_181675_d();
        wr.func_181662_b(5, 6, 0).func_181666_a(r * 0.7f, g * 0.7f, b * 0.7f, a).func_181675_d();
        tess.func_78381_a();
        GlStateManager.func_179098_w();
    }

    // ----- height limit overlay ----------------------------------------------------

    /** The eight fixed colours for the base arrow. */
    static final int[] OVERLAY_RGB = {
        0xFF3B3B, 0xFF9A2E, 0xFFE14A, 0x55FF55, 0x55FFFF, 0x4D7CFF, 0xC15CFF, 0xFFFFFF
    };

    /** Colours for the height overlay tint: the same, with dark in place of white. */
    static final int[] HEIGHT_RGB = {
        0xFF3B3B, 0xFF9A2E, 0xFFE14A, 0x55FF55, 0x55FFFF, 0x4D7CFF, 0xC15CFF, 0x1E1E1E
    };

    /**
     * Positions to tint at the limit, in insertion order and capped at 4096; rebuilt from byChunk
     * on each scan and extended by watchHeight between scans.
     */
    private final java.util.Set<BlockPos> limitBlocks = new java.util.LinkedHashSet<>();
    /**
     * Counts calls to scanLimitLayer and is reset with the layer, so a restart begins with a full
     * sweep.
     */
    private int overlayTick;

    /**
     * Blocks players place in bedwars. A chunk's blocks at the limit count as
     * part of the map when the chunk is first seen early after joining, or when
     * they are not of this kind; everything else at the limit gets tinted.
     */
    private static boolean placeable(Block b) {
        // These are the blocks that, outside the early window, are treated as player-placed when a
        // chunk is first scanned.
        return b == Blocks.field_150325_L || b == Blocks.field_150406_ce
                || b == Blocks.field_150405_ch || b == Blocks.field_150359_w
                || b == Blocks.field_150399_cn || b == Blocks.field_150377_bs
                || b == Blocks.field_150344_f || b == Blocks.field_150364_r
                || b == Blocks.field_150363_s
                || b == Blocks.field_150376_bx
                || b == Blocks.field_150468_ap || b == Blocks.field_150343_Z
                || b == Blocks.field_150360_v;
    }

    /**
     * Packed x/z keys of limit-layer blocks judged to be part of the map; they are never tinted
     * until the world or limit changes.
     */
    private final java.util.Set<Long> mapLayer = new java.util.HashSet<>();
    /**
     * Chunk keys already scanned once for this world and limit, so classification into mapLayer
     * happens only on a chunk's first scan.
     */
    private final java.util.Set<Long> layerChunks = new java.util.HashSet<>();
    /**
     * Compared by identity with the current world to notice a world change.
     */
    private Object layerWorld;
    private Integer layerY;
    /**
     * Set to the current time only on a new world; a limit change alone sets 0, which keeps the
     * early window closed.
     */
    private long layerSince;

    private void scanLimitLayer(Minecraft mc, Integer limit) {
        overlayTick++;
        // With no limit or the overlay off, both the tint set and the per-chunk lists are dropped.
        if (limit == null || !config.heightOverlay) { limitBlocks.clear(); byChunk.clear(); return; }
        // New world or new limit: start over. Only a new world starts the early window.
        if (layerWorld != mc.field_71441_e || !limit.equals(layerY)) {
            layerSince = layerWorld != mc.field_71441_e ? System.currentTimeMillis() : 0;
            layerWorld = mc.field_71441_e; layerY = limit;
            mapLayer.clear(); layerChunks.clear(); byChunk.clear(); overlayTick = 0;
        }
        // Every tenth tick is a full sweep, other even ticks rescan only the 3 by 3 chunks around
        // the player, and odd ticks do nothing; ticks 0 and 10 sweep, 4 is near-only, 7 skips.
        boolean all = overlayTick % 10 == 0;
        if (!all && overlayTick % 2 != 0) return;
        int y = limit;
        // A limit outside 0..255 lies outside the chunk columns, so nothing is scanned.
        if (y < 0 || y > 255) return;
        boolean early = System.currentTimeMillis() - layerSince < 15000;
        // Full sweeps use the render distance clamped to 2..8 chunks.
        int radius = all ? Math.max(2, Math.min(8, mc.field_71474_y.field_151451_c)) : 1;
        // Floor before the shift keeps negative positions in the right chunk: x = -1.5 floors to
        // -2, and -2 >> 4 is -1.
        int pcx = (int) Math.floor(mc.field_71439_g.field_70165_t) >> 4;
        int pcz = (int) Math.floor(mc.field_71439_g.field_70161_v) >> 4;
        net.minecraft.world.chunk.IChunkProvider chunks = mc.field_71441_e.func_72863_F();
        java.util.Set<Long> seen = all ? new java.util.HashSet<>() : null;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++)
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                // Packs cx into the high 32 bits and cz into the low 32; masking cz keeps a
                // negative value from overwriting cx, so cx 1 and cz -1 give 0x00000001FFFFFFFF.
                long ck = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
                // Chunks that are not loaded, or that report empty, are skipped and keep whatever
                // byChunk already holds for them.
                if (!chunks.func_73149_a(cx, cz)) continue;
                net.minecraft.world.chunk.Chunk c = chunks.func_73154_d(cx, cz);
                if (c == null || c.func_76621_g()) continue;
                if (seen != null) seen.add(ck);
                // Set.add returns true only the first time, so the map/placed decision below is
                // made once per chunk.
                boolean first = layerChunks.add(ck);
                java.util.List<BlockPos> found = null;
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++) {
                        Block block = c.func_177438_a(x, y, z);
                        if (block == Blocks.field_150350_a) continue;
                        int wx = (cx << 4) + x, wz = (cz << 4) + z;
                        long key = ((long) wx << 32) ^ (wz & 0xFFFFFFFFL);
                        // On a chunk's first scan, every non-empty block within the first 15
                        // seconds of a world, and afterwards every block not in placeable, is
                        // recorded as map.
                        if (first && (early || !placeable(block))) mapLayer.add(key);
                        if (mapLayer.contains(key)) continue;
                        if (found == null) found = new java.util.ArrayList<>();
                        found.add(new BlockPos(wx, y, wz));
                    }
                // A chunk with nothing to tint is removed rather than stored with an empty list.
                if (found == null) byChunk.remove(ck);
                else byChunk.put(ck, found);
            }
        // A full sweep also forgets chunks outside the radius. Other ticks
        // only replace what they read.
        if (seen != null) byChunk.keySet().retainAll(seen);
        // The tint set is rebuilt from all chunk lists, stopping at 4096 positions.
        limitBlocks.clear();
        for (java.util.List<BlockPos> l : byChunk.values())
            for (BlockPos p : l)
                if (limitBlocks.size() < 4096) limitBlocks.add(p);
    }

    /** Blocks at the limit per chunk, leaving out the map's own. */
    private final java.util.Map<Long, java.util.List<BlockPos>> byChunk = new java.util.HashMap<>();

    void renderWorld() {
        // Nothing is drawn with an empty set, with the overlay off or outside a game.
        if (limitBlocks.isEmpty() || !config.heightOverlay || !inBedwarsGame()) return;
        Minecraft mc = Minecraft.func_71410_x();
        net.minecraft.client.renderer.entity.RenderManager rm = mc.func_175598_ae();
        int rgb = HEIGHT_RGB[Math.max(0, Math.min(HEIGHT_RGB.length - 1, config.heightOverlayColor))];
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        // The opacity setting is a percentage, so 60 gives alpha 0.6.
        float a = config.heightOverlayOpacity / 100f;
        net.minecraft.client.renderer.Tessellator tess = net.minecraft.client.renderer.Tessellator.func_178181_a();
        net.minecraft.client.renderer.WorldRenderer wr = tess.func_178180_c();
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x(); GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179132_a(false); // translucent overlay must not write depth
        GlStateManager.func_179129_p(); // and must not cull: looking up, our top face is the back
        GlStateManager.func_179106_n(); // no fog
        wr.func_181668_a(org.lwjgl.opengl.GL11.GL_QUADS, net.minecraft.client.renderer.vertex.DefaultVertexFormats.field_181706_f);
        // Each box grows by 0.003 on every side, so a unit block becomes 1.006 wide.
        double e = 0.003; // outset so it never z-fights the block's own faces
        java.util.Set<BlockPos> tinted = limitBlocks; // fast membership: neighbours tinted too
        // Every face shared with another tinted block is skipped; two side-by-side blocks draw 10
        // faces instead of 12.
        for (BlockPos p : limitBlocks) {
            double x0 = p.func_177958_n() - rm.field_78730_l - e, y0 = p.func_177956_o() - rm.field_78731_m - e,
                    z0 = p.func_177952_p() - rm.field_78728_n - e;
            double x1 = x0 + 1 + 2 * e, y1 = y0 + 1 + 2 * e, z1 = z0 + 1 + 2 * e;
            // Skip faces against another tinted block: exposed faces only.
            if (!tinted.contains(p.func_177984_a())) quad(wr, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0, r,g,b,a);
            if (!tinted.contains(p.func_177977_b())) quad(wr, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, r,g,b,a);
            if (!tinted.contains(p.func_177978_c())) quad(wr, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0, r,g,b,a);
            if (!tinted.contains(p.func_177968_d())) quad(wr, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, r,g,b,a);
            if (!tinted.contains(p.func_177976_e())) quad(wr, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, r,g,b,a);
            if (!tinted.contains(p.func_177974_f())) quad(wr, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1, r,g,b,a);
        }
        // All faces go out in one batch.
        tess.func_78381_a();
        // The state changed above is undone in turn, leaving depth writes, blending, texturing and
        // colour as the rest of the world pass expects.
        GlStateManager.func_179089_o(); GlStateManager.func_179127_m(); // culling and fog back on
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179084_k(); GlStateManager.func_179098_w();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }

    private static void quad(net.minecraft.client.renderer.WorldRenderer wr,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz,
                             float r, float g, float b, float a) {
        // Emits four vertices of one colour in the order given, forming one quad in the batch
        // started by the caller.
        wr.func_181662_b(ax, ay, az).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(bx, by, bz).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(cx, cy, cz).func_181666_a(r, g, b, a).func_181675_d();
        wr.func_181662_b(dx, dy, dz).func_181666_a(r, g, b, a).func_181675_d();
    }

    /**
     * Shows the demo arrow only while no base is known; once one is known the real arrow is drawn
     * even on the settings screen.
     */
    int[] drawBaseDemo(int sw, int sh) { return drawBase(sw, sh, base == null); }
    /**
     * Shows real values during a game and the demo values otherwise.
     */
    int[] drawHeightDemo(int sw, int sh) { return drawHeight(sw, sh, !inBedwarsGame()); }

    // ----- chest deposits -----------------------------------------------------------

    private final ItemStack[] hotbar = new ItemStack[9];

    /** The open container and the block it was opened from. */
    private Object lastContainer;
    private Block openedBlock;

    /**
     * 0 none, 1 ender chest, 2 team chest; hitAt is when that was last set, in milliseconds.
     */
    private int hitTarget;
    private long hitAt;

    /**
     * Runs from both tick() and drawAll(), possibly several times per tick; because the hotbar
     * copy is refreshed on every call, each loss is counted only once.
     */
    private void watchDeposit(Minecraft mc) {
        long now = System.currentTimeMillis();
        // Hitting an ender chest or team chest deposits the held items: remember
        // which kind was hit, then count what left the hotbar.
        if (mc.field_71462_r == null && (mc.field_71439_g.field_82175_bq
                || mc.field_71474_y.field_74312_F.func_151470_d())) {
            Block block = blockLookedAt(mc);
            int target = block == Blocks.field_150477_bB ? 1
                    : inBedwarsGame() && (block == Blocks.field_150486_ae || block == Blocks.field_150447_bR) ? 2 : 0;
            if (target != 0) { hitTarget = target; hitAt = now; }
        }
        // Counting happens within 1500 ms of the hit, with no screen open and the use key not
        // held, so items spent by using them are not taken as deposits.
        boolean hitting = hitTarget != 0 && now - hitAt < 1500 && mc.field_71462_r == null
                && !mc.field_71474_y.field_74313_G.func_151470_d();
        for (int i = 0; i < 9; i++) {
            ItemStack was = hotbar[i];
            ItemStack is = mc.field_71439_g.field_71071_by.func_70301_a(i);
            if (hitting && was != null) {
                int moved = 0;
                // A slot that emptied or changed item or damage counts its whole previous stack; a
                // smaller stack of the same item counts the difference, so 32 iron down to 20
                // gives 12.
                if (is == null || is.func_77973_b() != was.func_77973_b() || is.func_77960_j() != was.func_77960_j()) {
                    moved = was.field_77994_a;
                } else if (is.field_77994_a < was.field_77994_a) {
                    moved = was.field_77994_a - is.field_77994_a;
                }
                if (moved > 0) {
                    ItemStack add = was.func_77946_l();
                    // The moved amount goes into a copy of the old stack, so the stored chest view
                    // carries the same item, damage and tags.
                    add.field_77994_a = moved;
                    if (hitTarget == 1) ender = merged(ender, add);
                    else teamChest = merged(teamChest, add);
                }
            }
            // The copy is updated every call, hitting or not, so the next call compares against
            // the latest state.
            hotbar[i] = is == null ? null : is.func_77946_l();
        }
    }

    /**
     * Starts from 27 empty slots when the chest was never seen; otherwise works on a clone of the
     * array so the caller's array is left unchanged.
     */
    private static ItemStack[] merged(ItemStack[] items, ItemStack add) {
        ItemStack[] out = items == null ? new ItemStack[27] : items.clone();
        // First tops up stacks of the same item, damage and tags up to their maximum: 60 of 64
        // with 10 added becomes 64 and leaves 6 to place.
        for (int i = 0; i < out.length && add.field_77994_a > 0; i++) {
            ItemStack s = out[i];
            if (s == null || s.func_77973_b() != add.func_77973_b() || s.func_77960_j() != add.func_77960_j()
                    || !ItemStack.func_77970_a(s, add)) continue;
            int room = s.func_77976_d() - s.field_77994_a;
            if (room <= 0) continue;
            ItemStack bigger = s.func_77946_l();
            int n = Math.min(room, add.field_77994_a);
            bigger.field_77994_a += n;
            add.field_77994_a -= n;
            out[i] = bigger;
        }
        // The remainder goes into the first empty slot; if there is none it is not recorded.
        for (int i = 0; i < out.length && add.field_77994_a > 0; i++)
            if (out[i] == null) { out[i] = add.func_77946_l(); add.field_77994_a = 0; }
        return out;
    }

    /**
     * Returns null when the crosshair is not on a block or there is no world.
     */
    private static Block blockLookedAt(Minecraft mc) {
        net.minecraft.util.MovingObjectPosition hit = mc.field_71476_x;
        if (hit == null || hit.field_72313_a != net.minecraft.util.MovingObjectPosition.MovingObjectType.BLOCK
                || mc.field_71441_e == null) return null;
        return mc.field_71441_e.func_180495_p(hit.func_178782_a()).func_177230_c();
    }

    /**
     * Both checks must pass, so lobby detection alone never enables game tracking or drawing.
     */
    private boolean inBedwarsGame() { return lobby.inBedwars() && inGame.getAsBoolean(); }
    // ----- draw -------------------------------------------------------------------

    private static final int PAD = 4, LINE = 10, CELL = 18;

    /** Whether upgrades cost the prices of the 3v3v3v3 / 4v4v4v4 modes. */
    private boolean bigTeams() {
        String key = lobby.modeKey();
        // The mode key decides when it names the mode; otherwise the sidebar team count decides,
        // where 1 to 4 teams mean big-team prices and 0 teams or more than 4 do not.
        if (key.contains("FOUR_FOUR") || key.contains("THREE_THREE")) return true;
        if (key.contains("EIGHT_ONE") || key.contains("EIGHT_TWO")) return false;
        int teams = teamsNow().size();
        // Unknown mode: guess from the number of teams on the sidebar.
        return teams > 0 && teams <= 4;
    }

    /** Upgrades panel: an icon per upgrade, tier pips and the next tier's
     * diamond price, then the three trap slots. */
    private int[] drawUpgradesGraphic(int sw, int sh, java.util.List<String> ups,
                                      java.util.List<String> traps) {
        net.minecraft.client.gui.FontRenderer font = fr.elnonia.game.gui.CleanFont.of("upgrades");
        final boolean big = bigTeams();
        final int rowH = 14, icon = 12, slot = 16, pip = 5;
        String title = "§7" + fr.elnonia.core.i18n.I18n.t("upgrades.title");
        String trapTitle = "§7" + fr.elnonia.core.i18n.I18n.t("upgrades.traps");
        String none = "§7" + fr.elnonia.core.i18n.I18n.t("upgrades.none");
        int nameW = font.func_78256_a(none);
        int pipsW = 0, costW = 0;
        // Sizes three columns from the rows: the widest name, pips of max tier times 6 px for
        // upgrades with more than one tier, and the wider of a price or the check mark.
        for (String u : ups) {
            nameW = Math.max(nameW, font.func_78256_a(TeamUpgrades.baseName(u)));
            int max = TeamUpgrades.maxTier(u);
            if (max > 1) pipsW = Math.max(pipsW, max * (pip + 1));
            int next = TeamUpgrades.nextCost(u, big);
            if (next > 0)
                costW = Math.max(costW, (icon - 2) + font.func_78256_a(String.valueOf(next)));
            else costW = Math.max(costW, font.func_78256_a("✔") + 1);
        }
        int left = PAD + icon + 4;
        int pipsX = left + nameW + 6;
        // The 6 px gap before the cost column is only added when any row has pips.
        int costX = pipsX + pipsW + (pipsW > 0 ? 6 : 0);
        int bw = Math.max(costX + costW, Math.max(61, PAD + font.func_78256_a(title))) + PAD;
        int upRows = Math.max(1, ups.size());
        // A 15 px title band, 14 px per upgrade row with at least one, and a 5 px gap; four rows
        // give 15 + 56 + 5 = 76, and the whole box 76 + 11 + 16 + 4 = 107.
        int trapsTop = 3 + 12 + upRows * rowH + 5;
        // Room for the trap slots.
        int bh = trapsTop + 11 + slot + PAD;
        float k = config.upgradesScale / 100f;
        int w = Math.round(bw * k), h = Math.round(bh * k);
        int x = config.upgradesX < 0 ? PAD : Math.min(config.upgradesX, sw - w);
        // The default position is the left edge, centred on two thirds of the screen height.
        int y = config.upgradesY < 0 ? sh * 2 / 3 - h / 2 : config.upgradesY;
        // Placed in the lower half, the panel keeps its bottom edge as rows
        // come and go.
        if (config.upgradesY >= 0 && config.upgradesY > sh / 2)
            y += Math.round((DEMO_UPGRADES - upRows) * rowH * k);
        y = Math.min(y, sh - h);
        x = Math.max(0, x); y = Math.max(0, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        fr.elnonia.game.gui.Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("upgrades"));
        fr.elnonia.game.gui.Draw.hud(font, title, PAD, PAD, -1, config.textShadow);
        int ry = 3 + 12;
        if (ups.isEmpty())
            fr.elnonia.game.gui.Draw.hud(font, none, PAD, ry + 2, -1, config.textShadow);
        for (String u : ups) {
            item(upgradeIcon(u), PAD, ry, icon);
            fr.elnonia.game.gui.Draw.hud(font, "§f" + TeamUpgrades.baseName(u), left, ry + 2, -1,
                    config.textShadow);
            int max = TeamUpgrades.maxTier(u);
            int tier = TeamUpgrades.tier(u);
            // Tiers already bought are filled with the accent colour, the rest with a faint white.
            for (int i = 0; i < max && max > 1; i++) {
                int px = pipsX + i * (pip + 1);
                net.minecraft.client.gui.Gui.func_73734_a(px, ry + 4, px + pip, ry + 4 + pip,
                        i < tier ? fr.elnonia.game.gui.Draw.ACCENT : 0x30FFFFFF);
            }
            int next = TeamUpgrades.nextCost(u, big);
            // A remaining price shows a small diamond icon and the number; with none left, a check
            // mark is shown for multi-tier upgrades or any owned tier.
            if (next > 0) {
                item(new ItemStack(Items.field_151045_i), costX, ry + 2, 8);
                fr.elnonia.game.gui.Draw.hud(font, "§b" + next, costX + icon - 2, ry + 2, -1,
                        config.textShadow);
            } else if (max > 1 || tier >= 1)
                fr.elnonia.game.gui.Draw.hud(font, "§a✔", costX, ry + 2, -1, config.textShadow);
            ry += rowH;
        }
        fr.elnonia.game.gui.Draw.hud(font, trapTitle, PAD, trapsTop, -1, config.textShadow);
        int sy = trapsTop + 11;
        // Three slots of 16 px with 3 px gaps; slots beyond the trap list show their number
        // instead of an item.
        for (int i = 0; i < 3; i++) {
            int sx = PAD + i * (slot + 3);
            boolean filled = i < traps.size();
            // Filled slots show the trap's item, the first one edged in the accent;
            // empty ones show their number.
            net.minecraft.client.gui.Gui.func_73734_a(sx, sy, sx + slot, sy + slot,
                    filled ? 0x40000000 : 0x20000000);
            // The first filled slot is edged in the accent, other filled slots in brighter white,
            // and empty ones faintly.
            int edge = filled ? (i == 0 ? fr.elnonia.game.gui.Draw.ACCENT : 0x60FFFFFF) : 0x30FFFFFF;
            net.minecraft.client.gui.Gui.func_73734_a(sx, sy, sx + slot, sy + 1, edge);
            net.minecraft.client.gui.Gui.func_73734_a(sx, sy + slot - 1, sx + slot, sy + slot, edge);
            net.minecraft.client.gui.Gui.func_73734_a(sx, sy, sx + 1, sy + slot, edge);
            net.minecraft.client.gui.Gui.func_73734_a(sx + slot - 1, sy, sx + slot, sy + slot, edge);
            if (filled) item(trapIcon(traps.get(i)), sx + 2, sy + 2, 12);
            else fr.elnonia.game.gui.Draw.hud(font, "§8" + (i + 1), sx + (slot - font.func_78256_a(String.valueOf(i + 1))) / 2, sy + 4, -1, false);
        }
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
        return new int[] { x, y, w, h };
    }

    /** The icon of an upgrade row, by the upgrade's family. */
    private static ItemStack upgradeIcon(String item) {
        // Upgrades without a recognised family, and families not listed below, get the same
        // fallback item.
        String f = TeamUpgrades.familyOf(item);
        if (f == null) return new ItemStack(Items.field_151121_aF); // unknown upgrade
        switch (f) {
            case "Sharpened Swords":
                return new ItemStack(Items.field_151040_l);
            case "Reinforced Armor":
                return new ItemStack(Items.field_151030_Z);
            case "Maniac Miner":
                return new ItemStack(Items.field_151005_D);
            case "Forge":
                return new ItemStack(Blocks.field_150460_al);
            case "Heal Pool":
                return new ItemStack(Blocks.field_150461_bJ);
            case "Dragon Buff":
                return new ItemStack(Blocks.field_150380_bt);
            case "Cushioned Boots":
                return new ItemStack(Items.field_151167_ab);
            default:
                return new ItemStack(Items.field_151121_aF);
        }
    }

    /** A trap slot's item, by the trap's name. */
    private static ItemStack trapIcon(String trap) {
        // The name is lowercased first; "it's a trap" is tested before the broader words, and
        // unmatched names share its item.
        String t = trap.toLowerCase(java.util.Locale.ROOT);
        if (t.startsWith("it's a trap")) return new ItemStack(Blocks.field_150479_bC);
        if (t.contains("counter")) return new ItemStack(Items.field_151008_G);
        if (t.contains("alarm")) return new ItemStack(Blocks.field_150429_aA);
        if (t.contains("fatigue")) return new ItemStack(Items.field_151035_b);
        return new ItemStack(Blocks.field_150479_bC);
    }

    /**
     * The texture sheet hearts() binds before drawing.
     */
    private static final ResourceLocation ICONS =
            new ResourceLocation("textures/gui/icons.png");

    // Last gear seen on each player, kept while they are out of sight.
    private final java.util.Map<UUID, ItemStack[]> gear = new java.util.HashMap<>();

    private static final class Mate {
        final UUID uuid;
        final String name;
        final char color;
        /**
         * Health and distance are -1 when unknown; the teammate list uses -1 distance for
         * ourselves and for anyone not loaded.
         */
        final int health, distance; // -1 unknown/spectator/self
        final boolean dead;
        /**
         * Laid out as helmet, chestplate, leggings, boots, then the held item, matching the copy
         * loop in mates().
         */
        final ItemStack[] gear;     // armor head->feet, hand; null if never seen
        double angle;               // degrees relative to our yaw
        Mate(UUID uuid, String name, char color, int health, boolean dead,
             ItemStack[] gear, int distance) {
            this.uuid = uuid; this.name = name; this.color = color;
            this.health = health; this.dead = dead; this.gear = gear; this.distance = distance;
        }
    }

    /**
     * Lists ourselves when teamSelf is on and otherwise only party members, in the lobby's order;
     * an empty list is returned without a world or player.
     */
    private List<Mate> mates() {
        Minecraft mc = Minecraft.func_71410_x();
        List<Mate> out = new ArrayList<>();
        if (mc.field_71441_e == null || mc.field_71439_g == null) return out;
        for (fr.elnonia.core.lobby.LobbyPlayer p : lobby.players()) {
            if (p.self ? !config.teamSelf : !p.partyMember) continue;
            EntityPlayer e = p.self ? mc.field_71439_g : mc.field_71441_e.func_152378_a(p.uuid);
            // Gear is refreshed only while the entity is loaded and field_82150_aj is false;
            // otherwise the last stored gear, or null, is used.
            if (e != null && !e.func_82150_aj()) {
                ItemStack[] g = new ItemStack[5];
                for (int i = 0; i < 4; i++) g[i] = copy(e.func_82169_q(3 - i)); // 3=helmet..0=boots
                g[4] = copy(e.func_70694_bm());
                gear.put(p.uuid, g);
            }
            // The lobby's health first, the entity's otherwise.
            int health = p.health != -1 ? p.health
                    : e != null ? Math.round(e.func_110143_aJ()) : -1;
            int dist = e == null || p.self ? -1 : Math.round(e.func_70032_d(mc.field_71439_g));
            // A missing team colour becomes 'f' so the name still gets a valid colour code.
            Mate mate = new Mate(p.uuid, p.name, p.teamColor == '\0' ? 'f' : p.teamColor,
                    health, p.spectator, gear.get(p.uuid), dist);
            // Same angle formula as the base arrow: the world yaw toward the teammate minus our
            // own yaw.
            if (e != null && !p.self)
                mate.angle = Math.toDegrees(Math.atan2(-(e.field_70165_t - mc.field_71439_g.field_70165_t),
                        e.field_70161_v - mc.field_71439_g.field_70161_v)) - mc.field_71439_g.field_70177_z;
            out.add(mate);
        }
        return out;
    }

    private static ItemStack copy(ItemStack s) { return s == null ? null : s.func_77946_l(); }

    /** Settings-screen previews: draw every panel that is switched on, with
     * demo content where there is nothing real to show. */
    void drawPreviews(int sw, int sh) {
        // A draw error must not break the settings screen.
        try {
            if (config.teamPanel) drawTeamDemo(sw, sh);
            if (config.basePanel) drawBaseDemo(sw, sh);
            if (config.heightPanel) drawHeightDemo(sw, sh);
            if (config.upgradesPanel) drawUpgradesDemo(sw, sh);
            if (config.enderShown) drawChestDemo(sw, sh, false);
            if (config.teamChestShown) drawChestDemo(sw, sh, true);
        } catch (RuntimeException ignored) { }
    }

    /** A believable demo party when there is nobody to read yet. */
    int[] drawTeamDemo(int sw, int sh) {
        List<Mate> mates = mates();
        if (mates.isEmpty()) {
            // Varied on every axis the panel draws: health tints, distances,
            // one dead teammate.
            ItemStack[] g1 = { new ItemStack(Items.field_151024_Q),
                    new ItemStack(Items.field_151027_R), new ItemStack(Items.field_151165_aa),
                    new ItemStack(Items.field_151167_ab), new ItemStack(Items.field_151052_q) };
            ItemStack[] g2 = { new ItemStack(Items.field_151024_Q),
                    new ItemStack(Items.field_151027_R), new ItemStack(Items.field_151173_ae),
                    new ItemStack(Items.field_151175_af), new ItemStack(Items.field_151048_u) };
            mates.add(new Mate(null, "Teammate", 'c', 17, false, g1, 12));
            mates.add(new Mate(null, "Friend", 'c', 8, false, g2, 40));
            mates.add(new Mate(null, "Fallen", 'c', 0, true, null, -1));
        }
        // The flag is cleared in finally so a draw error cannot leave the tier column forced on or
        // the iron alert suppressed.
        demoTiers = true; // the demo shows armor tiers unless they are off
        try { return drawTeam(sw, sh, mates); }
        finally { demoTiers = false; }
    }

    /**
     * Maps a teammate name to a role number; the default 0 draws no tag.
     */
    private java.util.function.Function<String, Integer> roleOf = n -> 0;
    private boolean ironAlerted, demoTiers;

    /** Number tag shown before a teammate's name; 0 shows none. */
    void useRoles(java.util.function.Function<String, Integer> f) { roleOf = f; }

    /**
     * Columns are laid out left to right: optional head, name, health, armour tier word, gear
     * icons, distance; each starts where the previous ends plus a small gap when that column has
     * width.
     */
    private int[] drawTeam(int sw, int sh, List<Mate> mates) {
        net.minecraft.client.gui.FontRenderer font = fr.elnonia.game.gui.CleanFont.of("team");
        final int ROW = 12, ICON = 10;
        boolean heads = config.teamHeads;

        int nameW = 0;
        for (Mate m : mates) {
            // Leave room for the role tag in front of the name.
            nameW = Math.max(nameW,
                    font.func_78256_a(m.name) + (roleOf.apply(m.name) > 0 ? font.func_78256_a("[1] ") : 0));
        }
        // 81 px fits ten 9 px hearts scaled by 8/9 (80 px) plus one.
        int healthW = "HEARTS".equals(config.teamHealth) ? 81
                : "NUMBER".equals(config.teamHealth) ? font.func_78256_a("20 ❤") : 0;
        // Boolean.TRUE.equals, as these settings may be null.
        boolean[] show = { Boolean.TRUE.equals(config.teamShowHelmet),
                Boolean.TRUE.equals(config.teamShowChest), Boolean.TRUE.equals(config.teamShowLegs),
                Boolean.TRUE.equals(config.teamShowBoots) };
        int armorN = 0;
        for (boolean b : show) if (b) armorN++;
        int itemsW = (armorN + (config.teamHeld ? 1 : 0)) * (ICON + 1);
        int distW = config.teamDistance ? font.func_78256_a("999m") + 10 : 0; // string + arrow
        int nameX = PAD + (heads ? ICON + 3 : 0);
        int healthX = nameX + nameW + 5;
        int itemsX = healthX + healthW + (healthW > 0 ? 4 : 0);
        // && binds tighter than ||: tiers show for "ALL", in the demo unless "OFF", and for
        // "RANKED" only in ranked mode.
        boolean tiers = "ALL".equals(config.teamArmorCheck) || demoTiers && !"OFF".equals(config.teamArmorCheck)
                || "RANKED".equals(config.teamArmorCheck)
                    && lobby.mode() == GameMode.RANKED;
        int tierW = tiers ? font.func_78256_a("CHAIN") + 5 : 0;
        int tierX = itemsX;
        itemsX += tierW;
        int distX = itemsX + itemsW + (itemsW > 0 ? 3 : 0);
        int bw = distX + distW + PAD;

        // Armor check: how many living teammates wear iron or better.
        int head = tiers ? 12 : 0;
        int alive = 0, ironUp = 0;
        for (Mate m : mates) {
            if (m.dead) continue;
            alive++;
            // Tier 2 or more means iron or diamond leggings; dead teammates count toward neither
            // total.
            if (armorTier(m.gear) >= 2) ironUp++;
        }
        String summary = alive > 0 && ironUp == alive ? "§a✔ " + fr.elnonia.core.i18n.I18n.t("team.iron_all")
                : "§e" + fr.elnonia.core.i18n.I18n.t("team.iron_count", ironUp, alive);
        // Announce once when every living teammate has iron.
        if (!demoTiers && config.teamIronAlert && !ironAlerted && alive >= 2 && ironUp == alive) {
            ironAlerted = true;
            Notifier.say(Notifier.Kind.INFO,
                    "§a✔ " + fr.elnonia.core.i18n.I18n.t("team.iron_all"));
        }
        if (tiers) bw = Math.max(bw, 8 + font.func_78256_a(summary));
        // Three teammates with tiers shown give 36 + 8 - 2 + 12 = 54 px before scaling.
        int bh = mates.size() * ROW + PAD * 2 - 2 + head;
        float k = config.teamScale / 100f;
        int w = Math.round(bw * k), h = Math.round(bh * k);
        int x = config.teamX < 0 ? PAD : Math.min(config.teamX, sw - w);
        int y = config.teamY < 0 ? sh / 3 : Math.min(config.teamY, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        fr.elnonia.game.gui.Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("team"));
        if (tiers) fr.elnonia.game.gui.Draw.hud(font, summary, PAD, PAD, -1, config.textShadow);
        for (int i = 0; i < mates.size(); i++) {
            Mate m = mates.get(i);
            int ry = PAD + head + i * ROW;
            if (heads) {
                Heads.draw(skin(m.uuid), PAD, ry, ICON);
                // Dead teammates keep their row; their head is darkened and their name struck
                // through in grey.
                if (m.dead) // fallen teammates keep their spot but go visibly inert
                    net.minecraft.client.gui.Gui.func_73734_a(PAD, ry, PAD + ICON, ry + ICON, 0x90000000);
            }
            int role = roleOf.apply(m.name);
            String roleTag = role > 0 ? "§e[" + role + "] " : "";
            fr.elnonia.game.gui.Draw.hud(font, roleTag + (m.dead ? "§8§m" : "§" + m.color) + m.name,
                    nameX, ry + 1, -1, config.textShadow);

            if (m.dead) {
                fr.elnonia.game.gui.Draw.hud(font, "§8✘", healthX, ry + 1, -1, config.textShadow);
            } else {
                if ("HEARTS".equals(config.teamHealth) && m.health >= 0) {
                    hearts(healthX, ry + 1, m.health);
                } else if ("NUMBER".equals(config.teamHealth) && m.health >= 0) {
                    // Health above 13 is green, 7 to 13 yellow, 6 or less red; 8 shows in yellow.
                    fr.elnonia.game.gui.Draw.hud(font,
                            "§" + (m.health > 13 ? 'a' : m.health > 6 ? 'e' : 'c') + m.health + " §c❤",
                            healthX, ry + 1, -1, config.textShadow);
                }
                if (tiers)
                    fr.elnonia.game.gui.Draw.hud(font, TIER_WORDS[armorTier(m.gear)], tierX, ry + 1, -1, config.textShadow);

                int ix = itemsX;
                if (m.gear != null) {
                    // Only enabled armour slots take a column, so ix advances just for those; the
                    // held item goes into the next free column.
                    for (int a = 0; a < 4; a++) {
                        if (!show[a]) continue;
                        plainItem(m.gear[a], ix, ry);
                        ix += ICON + 1;
                    }
                    if (config.teamHeld) plainItem(m.gear[4], ix, ry);
                }

                if (config.teamDistance && m.distance >= 0) {
                    // Arrow toward the teammate, in their team colour.
                    GlStateManager.func_179094_E();
                    // The arrow is centred 4 px into the distance column and shrunk to 55% to fit
                    // the 12 px row.
                    GlStateManager.func_179109_b(distX + 4, ry + 5, 0f);
                    GlStateManager.func_179114_b((float) m.angle, 0, 0, 1);
                    GlStateManager.func_179152_a(0.55f, 0.55f, 1f);
                    arrow(0xFF000000 | (fr.elnonia.game.gui.CleanFont.of("team").func_175064_b(m.color) & 0xFFFFFF));
                    GlStateManager.func_179121_F();
                    GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
                    fr.elnonia.game.gui.Draw.hud(font, "§7" + m.distance + "m", distX + 10, ry + 1, -1, config.textShadow);
                }
            }
        }
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
        return new int[] { x, y, w, h };
    }

    /**
     * Indexed by armorTier, so it must keep four entries for tiers 0 to 3.
     */
    private static final String[] TIER_WORDS = { "§8-", "§7CHAIN", "§fIRON", "§bDIA" };

    /**
     * Null gear, from a teammate never seen, counts as tier 0.
     */
    private static int armorTier(ItemStack[] gear) { // by the leggings: 0 none, 1 chain, 2 iron, 3 diamond
        ItemStack legs = gear == null ? null : gear[2];
        if (legs == null) return 0;
        Item it = legs.func_77973_b();
        return it == Items.field_151173_ae ? 3 : it == Items.field_151165_aa ? 2
                : it == Items.field_151022_W ? 1 : 0;
    }

    /**
     * The number of rows drawUpgradesDemo shows, used as the reference for keeping the panel's
     * bottom edge.
     */
    private static final int DEMO_UPGRADES = 4;

    /** A teammate's skin from the tab list, or the default skin. */
    private static ResourceLocation skin(UUID uuid) {
        Minecraft mc = Minecraft.func_71410_x();
        // Demo teammates have a null UUID, and a missing connection or tab entry also falls back
        // to the default skin.
        net.minecraft.client.network.NetworkPlayerInfo info = uuid == null || mc.func_147114_u() == null ? null
                : mc.func_147114_u().func_175102_a(uuid);
        return info != null && info.func_178856_e() ? info.func_178837_g()
                : net.minecraft.client.resources.DefaultPlayerSkin.func_177335_a();
    }

    /** Vanilla's own heart row, scaled to our size. */
    private static void hearts(int x, int y, int health) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_110434_K().func_110577_a(ICONS);
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        // Health is clamped to 0..20; heart i is drawn with the sprite at u 52 when 2i+1 is below
        // hp and with the one at u 61 when equal, so hp 7 draws three of the first and one of the
        // second.
        int hp = Math.max(0, Math.min(20, health));
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        // The 8/9 scale turns the 9 px sprites into 8 px, so ten hearts fill 80 px.
        GlStateManager.func_179152_a(8f / 9f, 8f / 9f, 1f);
        for (int i = 0; i < 10; i++) {
            int hx = i * 9;
            net.minecraft.client.gui.Gui.func_146110_a(hx, 0, 16, 0, 9, 9, 256, 256);          // container
            if (i * 2 + 1 < hp) net.minecraft.client.gui.Gui.func_146110_a(hx, 0, 52, 0, 9, 9, 256, 256);
            else if (i * 2 + 1 == hp) net.minecraft.client.gui.Gui.func_146110_a(hx, 0, 61, 0, 9, 9, 256, 256);
        }
        GlStateManager.func_179121_F();
    }

    // An item at the default size of 10px.
    private static void item(ItemStack stack, int x, int y) { item(stack, x, y, 10); }

    /** An item drawn without its enchantment glint. */
    private static void plainItem(ItemStack stack, int x, int y) {
        if (stack == null) return;
        // Works on a copy so the "ench" tag is removed only from what is drawn, never from the
        // stored gear.
        ItemStack plain = stack.func_77946_l();
        if (plain.func_77942_o())
            plain.func_77978_p().func_82580_o("ench"); // no enchantments, no glint
        item(plain, x, y, 10);
    }

    private static void item(ItemStack stack, int x, int y, int size) {
        if (stack == null) return;
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        // Items render at 16 px, so size/16 scales them to the requested size; 10 gives 0.625.
        GlStateManager.func_179152_a(size / 16f, size / 16f, 1f);
        renderItem(stack, 0, 0, false);
        GlStateManager.func_179121_F();
    }

    /** Renders an item, then restores the depth, lighting and blend state it
     * found instead of assuming one. */
    static void renderItem(ItemStack stack, int x, int y, boolean overlay) {
        Minecraft mc = Minecraft.func_71410_x();
        // The real GL flags are read before drawing so each can be restored to what it was,
        // whatever state the caller left.
        boolean depth = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        boolean lighting = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_LIGHTING);
        boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        net.minecraft.client.renderer.GlStateManager.func_179091_B();
        net.minecraft.client.renderer.RenderHelper.func_74520_c();
        net.minecraft.client.renderer.GlStateManager.func_179126_j();
        mc.func_175599_af().func_180450_b(stack, x, y);
        // With overlay set a second pass draws over the item; the chest panel passes true.
        if (overlay) mc.func_175599_af().func_180453_a(Minecraft.func_71410_x().field_71466_p, stack, x, y, null);
        net.minecraft.client.renderer.RenderHelper.func_74518_a();
        net.minecraft.client.renderer.GlStateManager.func_179101_C();
        if (depth) net.minecraft.client.renderer.GlStateManager.func_179126_j();
        else net.minecraft.client.renderer.GlStateManager.func_179097_i();
        if (lighting) net.minecraft.client.renderer.GlStateManager.func_179145_e();
        else net.minecraft.client.renderer.GlStateManager.func_179140_f();
        if (blend) net.minecraft.client.renderer.GlStateManager.func_179147_l();
        else net.minecraft.client.renderer.GlStateManager.func_179084_k();
        // Texture binding is reset to 0 and the colour to white, so later drawing starts from a
        // known state.
        net.minecraft.client.renderer.GlStateManager.func_179144_i(0);
        net.minecraft.client.renderer.GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    // ----- the shared HUD pass --------------------------------------------------

    private List<fr.elnonia.core.lobby.BedStatus.Team> teamsNow() {
        // Formatting codes are stripped before parsing; the list is rebuilt from the sidebar on
        // every call.
        List<String> plain = new ArrayList<>();
        for (String l : lobby.sidebar())
            plain.add(EnumChatFormatting.func_110646_a(l));
        return fr.elnonia.core.lobby.BedStatus.read(plain);
    }

    /** Draw every enabled HUD panel during a bedwars game. */
    void drawAll(int sw, int sh) {
        if (!inBedwarsGame()) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Deposits are also watched here, so counting continues between ticks while the HUD draws.
        if (mc.field_71439_g != null) watchDeposit(mc);
        if (config.teamPanel) {
            List<Mate> mates = mates();
            // The team panel is skipped entirely when no teammate qualifies.
            if (!mates.isEmpty()) drawTeam(sw, sh, mates);
        }
        if (config.upgradesPanel)
            drawUpgradesGraphic(sw, sh, upgrades.upgrades(), upgrades.traps());
        if (config.heightPanel) drawHeight(sw, sh, false);
        // The base arrow waits until watchBase has set a base.
        if (config.basePanel && base != null) drawBase(sw, sh, false);
        // Chest panels receive the stored arrays as they are, null included; drawChest decides
        // whether to hide them.
        if (config.enderShown) drawChest(sw, sh, ender, false, false);
        if (config.teamChestShown) drawChest(sw, sh, teamChest, true, false);
    }

    /** A believable upgrade+trap set for the demo. */
    int[] drawUpgradesDemo(int sw, int sh) {
        // Four upgrades and two traps, matching DEMO_UPGRADES so the bottom anchoring matches the
        // live panel.
        return drawUpgradesGraphic(sw, sh,
                java.util.Arrays.asList("Sharpened Swords", "Reinforced Armor II",
                        "Golden Forge", "Heal Pool"),
                java.util.Arrays.asList("Alarm Trap", "It's a Trap!"));
    }

    int[] drawChestDemo(int sw, int sh, boolean team) {
        // Real contents are shown when any slot holds a stack; otherwise a fixed demo set for that
        // chest kind.
        ItemStack[] items = team ? teamChest : ender;
        if (items == null || isEmpty(items))
            items = team
                    ? new ItemStack[] { new ItemStack(Items.field_151042_j, 48),
                            new ItemStack(Items.field_151043_k, 12),
                            new ItemStack(Blocks.field_150325_L, 64, 14),
                            new ItemStack(Items.field_151045_i, 2) }
                    : new ItemStack[] { new ItemStack(Items.field_151166_bC, 6),
                            new ItemStack(Items.field_151043_k, 20),
                            new ItemStack(Blocks.field_150343_Z, 4) };
        return drawChest(sw, sh, items, team, true);
    }

    /**
     * True when every slot is null, including for a zero-length array.
     */
    private static boolean isEmpty(ItemStack[] items) {
        for (ItemStack s : items) if (s != null) return false;
        return true;
    }

    /** The shared chest renderer. Returns null when an empty chest is hidden. */
    private int[] drawChest(int sw, int sh, ItemStack[] items, boolean team, boolean demo) {
        boolean hideEmpty = team ? config.teamChestHideEmpty : config.enderHideEmpty;
        // Only live panels are hidden when empty; the demo always draws.
        if (!demo && (items == null || isEmpty(items)) && hideEmpty) return null;
        java.util.List<ItemStack> stacks = new java.util.ArrayList<>();
        if (items != null) for (ItemStack s : items) if (s != null) stacks.add(s);
        boolean list = "LIST".equals(team ? config.teamChestStyle : config.enderStyle);
        boolean showTitle = team ? config.teamChestTitle : config.enderTitle;
        int cols = team ? config.teamChestColumns : config.enderColumns;
        float k = (team ? config.teamChestScale : config.enderScale) / 100f;
        net.minecraft.client.gui.FontRenderer font =
                fr.elnonia.game.gui.CleanFont.of(team ? "team_chest" : "ender");
        String title = "§7" + fr.elnonia.core.i18n.I18n.t(team ? "chest.team" : "chest.ender");
        int top = showTitle ? 14 : 4;
        java.util.List<String> rows = new java.util.ArrayList<>();
        int bw, bh;
        if (list) {
            // One row per item name with its total count.
            java.util.Map<String, Integer> totals = new java.util.LinkedHashMap<>();
            for (ItemStack s : stacks) {
                String name = s.func_82833_r();
                Integer t = totals.get(name);
                totals.put(name, (t == null ? 0 : t) + s.field_77994_a);
            }
            for (java.util.Map.Entry<String, Integer> e : totals.entrySet())
                rows.add("§f" + e.getKey() + " §7x" + e.getValue());
            // A null array shows the never-seen message, a seen but empty one the empty message.
            if (rows.isEmpty()) rows.add("§7" + fr.elnonia.core.i18n.I18n.t(items == null ? "chest.not_seen" : "chest.empty"));
            bw = showTitle ? font.func_78256_a(title) : 0;
            for (String r : rows) bw = Math.max(bw, font.func_78256_a(r));
            bw += PAD * 2;
            bh = top + rows.size() * LINE + PAD - 2;
        } else {
            // At least one cell is reserved so an empty chest still has a box; 10 stacks in 9
            // columns give 9 columns and 2 rows.
            int n = Math.max(1, stacks.size());
            int c = Math.min(cols, n), r = (n + cols - 1) / cols;
            bw = Math.max(c * CELL, showTitle ? font.func_78256_a(title) : 0) + PAD * 2;
            bh = top + r * CELL + PAD - 2;
            if (stacks.isEmpty()) {
                rows.add("§7" + fr.elnonia.core.i18n.I18n.t(items == null ? "chest.not_seen" : "chest.empty"));
                bw = Math.max(bw, font.func_78256_a(rows.get(0)) + PAD * 2);
            }
        }
        int w = Math.round(bw * k), h = Math.round(bh * k);
        int cx = team ? config.teamChestX : config.enderX, cy = team ? config.teamChestY : config.enderY;
        // By default the box sits at the right edge, the team chest centred on half the screen
        // height and the ender chest on three quarters.
        int x = cx < 0 ? sw - w - PAD : Math.min(cx, sw - w);
        int y = cy < 0 ? (team ? sh / 2 : sh * 3 / 4) - h / 2 : Math.min(cy, sh - h);
        x = Math.max(0, x); y = Math.max(0, y);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        fr.elnonia.game.gui.Draw.panel(bw, bh, config.hudCornerRadius,
                config.theme().tint, config.bg(team ? "team_chest" : "ender"));
        if (showTitle) fr.elnonia.game.gui.Draw.hud(font, title, PAD, PAD, -1, config.textShadow);
        // The grid places item i at column i % cols and row i / cols; message rows are drawn
        // instead when the list style is chosen or nothing is stored.
        if (!list && !stacks.isEmpty()) {
            for (int i = 0; i < stacks.size(); i++)
                renderItem(stacks.get(i), PAD + (i % cols) * CELL + 1, top + (i / cols) * CELL, true);
        } else {
            for (int i = 0; i < rows.size(); i++)
                fr.elnonia.game.gui.Draw.hud(font, rows.get(i), PAD, top + i * LINE, -1, config.textShadow);
        }
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
        return new int[] { x, y, w, h };
    }
}
