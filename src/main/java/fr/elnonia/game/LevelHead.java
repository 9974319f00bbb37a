/*
 * Draws extra labels next to player name tags: a rank/elo label from ranked stats, a small mark
 * for users of this app (a separate mark for its devs), and a coloured downward arrow above
 * teammates. Two render hooks feed it: label handles tag entities and afterName handles names
 * drawn for any entity, and both end in the shared label logic that picks the player, removes
 * duplicates and calls draw. worldDone closes each frame, drawing any nearby player no name hook
 * reached, then advancing the frame counter and clearing the per-frame sets. startTrace turns on a
 * ten-second window of counters, which traceFlush writes to a log file once per second.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.AppDir;
import fr.elnonia.core.config.Highlight;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.Logo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.World;

import org.lwjgl.opengl.GL11;

final class LevelHead {
    /**
     * Shared by the label and the arrow: the negative x and y factors flip the axes so text reads
     * upright and positive y points down the screen, in font-pixel units.
     */
    private static final float NAME_TAG_SCALE = 0.02666667f;
    private final LookoutConfig config;
    private final LookoutGame game;

    /**
     * Player the tag hook last handled; afterName sees it, resets it to null and skips its own
     * label so the same player is not drawn twice.
     */
    private Entity handled;

    // Last draw time per player, for telling a re-dispatch from a new frame.
    private final Map<Entity, Long> drawnWorld = new WeakHashMap<>();
    /**
     * The menu maps are chosen when the render manager flag passed to sameFrame is false; the
     * world maps when it is true.
     */
    private final Map<Entity, Long> drawnMenu = new WeakHashMap<>();
    /**
     * Incremented only in worldDone's finally block, so every worldDone call ends a frame, even
     * one that returns early.
     */
    private long frame;
    /**
     * Time of the last worldDone; sameFrame uses the frame counter only while this is under 250 ms
     * old.
     */
    private long frameAt = System.nanoTime();
    // Frame number of the last draw per player.
    private final Map<Entity, long[]> frameWorld = new WeakHashMap<>();
    private final Map<Entity, long[]> frameMenu = new WeakHashMap<>();
    /**
     * Lunar-only window: two draws of one player less than 0.4 ms apart count as one frame.
     */
    private static final long SAME_FRAME_NS = 400_000L;
    // Players drawn since the last HUD frame began.
    private final Set<Entity> sinceHud = Collections.newSetFromMap(new IdentityHashMap<Entity, Boolean>());

    /**
     * Starts a HUD frame: flushes pending trace counters and forgets which players were drawn, for
     * the non-Lunar path of sameFrame.
     */
    void newFrame() {
        if (traceUntil != 0) traceFlush();
        sinceHud.clear();
    }

    // Players whose name already went through a hook this frame.
    private final Set<Entity> namedThisFrame = Collections.newSetFromMap(new IdentityHashMap<Entity, Boolean>());

    // Trace counters, reset every flush.
    private long traceUntil;
    /**
     * Wall-clock time of the last trace flush; counters cover the time since then.
     */
    private long traceAt;
    private int tWorld, tLabel, tName, tSame, tMark, tSneak, tFar, tSpec;

    /**
     * Fallback drawing after the world renders, then closes the frame so the next hook calls start
     * with fresh state.
     */
    void worldDone(float partialTicks) {
        if (traceUntil != 0L) { tWorld++; traceFlush(); }
        try {
            // A NaN partial tick skips the drawing, but the finally block still advances the
            // frame.
            if (Float.isNaN(partialTicks)) return;
            // The name hook is working; no fallback needed.
            if (!game.isLunarForge() && System.nanoTime() - hookAt < 1_000_000_000L) return;
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71441_e == null || mc.func_175598_ae() == null || !Minecraft.func_71382_s()) return;
            RenderManager rm = mc.func_175598_ae();
            // Draw the players whose name hook did not fire this frame.
            for (EntityPlayer p : new ArrayList<>(mc.field_71441_e.field_73010_i)) {
                if (p == null || namedThisFrame.contains(p)) continue;
                // Interpolates between the previous and current position by partialTicks and
                // subtracts the render manager's position, giving coordinates relative to it as
                // the hooks receive them.
                double x = p.field_70142_S + (p.field_70165_t - p.field_70142_S) * partialTicks - rm.field_78730_l;
                double y = p.field_70137_T + (p.field_70163_u - p.field_70137_T) * partialTicks - rm.field_78731_m;
                double z = p.field_70136_U + (p.field_70161_v - p.field_70136_U) * partialTicks - rm.field_78728_n;
                // Compares squared distances against 64 squared (4096): at x=40, y=0, z=50 the sum
                // is 4100, so that player is skipped.
                if (x * x + y * y + z * z > 64 * 64) continue;
                // While this is set, afterName leaves hookAt alone; otherwise the fallback would
                // look like a working hook and switch itself off for the next second.
                fallback = true;
                try { afterName(p, x, y, z); } finally { fallback = false; }
            }
        } finally {
            // Clearing namedThisFrame and sinceHud here makes each player eligible again in the
            // next frame.
            frame++;
            frameAt = System.nanoTime();
            namedThisFrame.clear();
            sinceHud.clear();
        }
    }

    // True when this player's label was already drawn in the current frame.
    private boolean sameFrame(Entity p, boolean world) {
        long now = System.nanoTime();
        // While worldDone runs regularly, two draws with the same frame number are duplicates,
        // whatever the time between them.
        if (now - frameAt < 250_000_000L) {
            // put returns the previous entry, so one map call both records this frame and reads
            // the last one.
            long[] last = (world ? frameWorld : frameMenu).put(p, new long[] { frame });
            return last != null && last[0] == frame;
        }
        // Without recent worldDone calls, non-Lunar clients fall back to the set cleared by
        // newFrame and worldDone: a failed add means the player was already drawn.
        if (!game.isLunarClient()) {
            return !sinceHud.add(p);
        }
        // Lunar falls back to timing: a player seen at t and again at t+0.3 ms is a duplicate; at
        // t+16 ms it is a new frame.
        Map<Entity, Long> seen = world ? drawnWorld : drawnMenu;
        Long last = seen.put(p, now);
        return last != null && now - last < SAME_FRAME_NS;
    }

    /**
     * Summary of the local player's last label during a trace, reset to "-" after each flush.
     */
    private String tSelf = "-";
    /**
     * Running totals that label and afterName update and that stay readable in the package; unlike
     * the trace counters they are never reset here.
     */
    int seenLabel, seenName, seenRider, noStats, drawn;
    /**
     * nanoTime of the last real name-hook call, which worldDone checks to decide whether its
     * fallback is needed.
     */
    private long hookAt;
    private boolean fallback;

    /**
     * Appends one timestamped line; past 256 KB the log stops growing, and write errors are
     * swallowed so tracing cannot break rendering.
     */
    private void traceWrite(String line) {
        File f = AppDir.file("tags-trace.log");
        if (f == null || f.length() > 256 * 1024L) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [" + game.platformName() + "] " + line + "\n");
        } catch (IOException | RuntimeException ignored) {}
    }

    /**
     * Opens a ten-second window; once it passes, the next flush writes "trace end" and turns
     * tracing off.
     */
    void startTrace() {
        traceWrite("trace start | lunar " + game.isLunarClient() + " | lunar forge mode " + game.isLunarForge());
        traceUntil = System.currentTimeMillis() + 10_000L;
        traceAt = System.currentTimeMillis();
        tWorld = 0; tLabel = 0; tName = 0; tSame = 0; tMark = 0; tSneak = 0; tFar = 0; tSpec = 0;
    }

    /**
     * Writes at most one counter line per second and only while the window is open, then zeroes
     * the counters for the next second.
     */
    private void traceFlush() {
        if (traceUntil == 0L) return;
        long now = System.currentTimeMillis();
        if (now - traceAt < 1000L) return;
        traceWrite("world " + tWorld + " | tag hook " + tLabel
                + " | name hook " + tName + " | same frame " + tSame + " | marks " + tMark
                + " | sneaking " + tSneak + " | too far " + tFar + " | spectating " + tSpec
                + " | lunar " + game.isLunarClient() + " forge-lunar " + game.isLunarForge() + " | you: " + tSelf);
        traceAt = now;
        tWorld = 0; tLabel = 0; tName = 0; tSame = 0; tMark = 0; tSneak = 0; tFar = 0; tSpec = 0;
        tSelf = "-";
        if (now > traceUntil) { traceUntil = 0L; traceWrite("trace end"); }
    }

    LevelHead(LookoutConfig config, LookoutGame game) {
        this.config = config;
        this.game = game;
    }

    /**
     * Entry point for the tag hook; the private overload records fromTag=true so afterName can
     * skip the same player later.
     */
    void label(Entity entity, String text, double x, double y, double z, int maxDistance) {
        label(entity, text, x, y, z, maxDistance, true);
    }

    /**
     * Shared path for both hooks. It resolves the player, drops duplicates and players that are
     * too far or spectating, then draws a mark, a stats label, or both.
     */
    private void label(Entity entity, String text, double x, double y, double z, int maxDistance, boolean fromTag) {
        if (entity == null || text == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Formatting codes are stripped so the player's name can be found in the plain text.
        String plain = EnumChatFormatting.func_110646_a(text);
        EntityPlayer p = entity instanceof EntityPlayer ? (EntityPlayer) entity : carrier(mc, entity, plain);
        if (p == null) return;
        // Runs only when the render manager flag is set or on Lunar.
        if (!mc.func_175598_ae().func_178627_a() && !game.isLunarClient()) return;
        if (p != entity) seenRider++;
        String name = p.func_70005_c_();
        // Text that does not contain the player's name belongs to some other tag; empty text is
        // allowed, as afterName passes it for the local player when names are hidden.
        if (name == null || !(plain.isEmpty() || plain.contains(name))) return;
        if (traceUntil != 0L) {
            if (fromTag) tLabel++; else tName++;
            if (p.func_70093_af()) tSneak++;
            if (p == mc.field_71439_g) tSelf = (fromTag ? "tag" : "name")
                    + " sneak=" + p.func_70093_af() + " shadow=" + mc.func_175598_ae().func_178627_a()
                    + String.format(Locale.ROOT, " y=%.2f", y);
            traceFlush();
        }
        if (sameFrame(p, mc.func_175598_ae().func_178627_a())) {
            // A duplicate from the tag hook still records handled, so the later name hook does not
            // draw again.
            if (fromTag) handled = p;
            if (traceUntil != 0L) tSame++;
            return;
        }
        if (fromTag) handled = p;
        // Marks the player so worldDone's fallback leaves them alone this frame.
        namedThisFrame.add(p);
        seenLabel++;

        Entity eye = mc.func_175606_aa();
        // maxDistance is in blocks, compared squared: 64 gives 4096.
        if (eye != null && p.func_70068_e(eye) > maxDistance * maxDistance) {
            if (traceUntil != 0L) tFar++;
            return;
        }
        if (spectating(p)) {
            if (traceUntil != 0L) tSpec++;
            return;
        }

        boolean dev = game.isLookoutDev(p.func_110124_au());
        // The mark is dropped for a sneaking player when Lunar name tags are on.
        boolean mark = (dev || game.isLookoutUser(p.func_110124_au())) && !(p.func_70093_af() && game.lunarNameTags());
        // Stats are fetched only when the format isn't OFF, the mode is ranked and the streamer
        // setting does not hide the name.
        RbwStats r = !"OFF".equals(config.levelheadFormat) && game.playingMode() == GameMode.RANKED && !game.streamerHides(name)
                ? game.rbwOf(name) : null;
        String shown = r == null || r.rank == null ? null : labelText(r);
        if (shown == null) noStats++;
        // With neither a mark nor a stats label there is nothing to draw.
        if (!mark && shown == null) return;
        drawn++;
        if (mark && traceUntil != 0L) tMark++;
        // Leaves room for Lunar's own name-tag logo: only when the entity is the player, the text
        // is not empty, and the player is the local one, marked, or known to LunarIcons.
        boolean lunarLogo = game.lunarNameTags() && entity == p && !plain.isEmpty()
                && (p == mc.field_71439_g || mark || LunarIcons.has(p.func_110124_au()));
        // The label anchor is raised by the entity's field_70131_O plus half a block, the same
        // offset teamArrow uses.
        draw(mc, shown, mark, dev, lunarLogo, text, x, y + entity.field_70131_O + 0.5, z, p.func_70093_af());
    }

    // The player a tag entity belongs to: the one it rides, or one standing right under it with the name in it.
    private static EntityPlayer carrier(Minecraft mc, Entity tag, String plain) {
        Entity e = tag.field_70154_o;
        // Follows up to four links of field_70154_o, returning the first player in the chain.
        for (int i = 0; e != null && i < 4; i++, e = e.field_70154_o) if (e instanceof EntityPlayer) return (EntityPlayer) e;
        if (mc.field_71441_e == null) return null;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            String n = p.func_70005_c_();
            // Names under three characters are skipped, since they would match too many tag texts
            // by chance.
            if (n == null || n.length() < 3 || !plain.contains(n)) continue;
            double dx = p.field_70165_t - tag.field_70165_t, dz = p.field_70161_v - tag.field_70161_v, dy = tag.field_70163_u - p.field_70163_u;
            // The horizontal distance is compared squared: dx=0.5, dz=0.5 gives 0.5 < 1, so a tag
            // 2.3 blocks above matches; the tag must sit between 1 below and 3.5 above the player.
            if (dx * dx + dz * dz < 1.0 && dy > -1.0 && dy < 3.5) return p;
        }
        return null;
    }

    /**
     * Draws at the name-tag position in font-pixel space: the mark left of the name plate, the
     * stats text right of it or above it, in one through-walls pass and one normal pass.
     */
    private void draw(Minecraft mc, String shown, boolean mark, boolean dev, boolean lunarLogo, String nameText,
                      double x, double y, double z, boolean sneaking) {
        FontRenderer font = mc.func_175598_ae().func_78716_a();
        if (font == null) font = mc.field_71466_p;
        // The scale setting is a percentage: 80 gives k=0.8 for the label text.
        float k = config.levelheadScale / 100f;
        int w = shown == null ? 0 : font.func_78256_a(shown);
        boolean alone = nameText.isEmpty();
        boolean above = "ABOVE".equals(config.levelheadPos);
        int half = font.func_78256_a(nameText) / 2;
        // Six units leave room for the Lunar logo drawn left of the name.
        int shift = lunarLogo ? 6 : 0;
        int nameRight = half + shift + 3; // right edge of the name plate
        GlStateManager.func_179094_E();
        // Moves to the tag position and turns to face the viewer using the render manager's two
        // angle fields before scaling down to font pixels.
        GlStateManager.func_179109_b((float) x, (float) y, (float) z);
        GL11.glNormal3f(0, 1, 0);
        GlStateManager.func_179114_b(-mc.func_175598_ae().field_78735_i, 0, 1, 0);
        GlStateManager.func_179114_b(mc.func_175598_ae().field_78732_j, 1, 0, 0);
        GlStateManager.func_179152_a(-NAME_TAG_SCALE, -NAME_TAG_SCALE, NAME_TAG_SCALE);
        // Sneaking players' labels move down 9.375 font pixels, since positive y points down here.
        if (sneaking) GlStateManager.func_179109_b(0, 9.374999f, 0);
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        // Standard alpha blending for colour (770, 771 are GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA),
        // with the alpha channel written as the source alpha.
        GlStateManager.func_179120_a(770, 771, 1, 0);

        // Pass 0 draws faintly through walls, pass 1 draws the visible part.
        for (int pass = 0; pass < 2; pass++) {
            boolean seen = pass == 1;
            // Sneaking players get only pass 0.
            if (sneaking && seen) continue;
            GlStateManager.func_179132_a(seen);
            // Pass 0 for a non-sneaking player takes the through-walls call also used by
            // teamArrow; a sneaking player's pass 0 takes pass 1's call, so its faint label is not
            // drawn through walls.
            if (seen || sneaking) GlStateManager.func_179126_j(); else GlStateManager.func_179097_i();
            if (seen) {
                GlStateManager.func_179088_q();
                GlStateManager.func_179136_a(-1f, -10f);
            }
            // Without a name the mark sits 10 units left of the centred label, otherwise 10 left
            // of the plate. Its alpha is 255 when seen, 64 through walls and 48 when sneaking.
            if (mark) markAt(alone ? -w * k / 2 - 10 : -half - shift - 10, -1f, seen ? 255 : sneaking ? 48 : 64, dev);
            if (shown != null) {
                // Beside the plate the text starts one unit past nameRight: a 40-pixel name with
                // no logo gives half=20, nameRight=23, tx=24; above the plate or without a name,
                // it is centred at -w*k/2.
                float tx = !above && !alone ? nameRight + 1 : -w * k / 2f;
                // With k=0.8, the level case gives (8-6.4)/2=0.8 to centre the shorter line, and
                // the above case gives -(6.4+2)=-8.4.
                float ty = alone ? (8 - 8 * k) / 2f : above ? -(8 * k + 2) : (8 - 8 * k) / 2f; // above the plate, or level with it
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(tx, ty, 0);
                GlStateManager.func_179152_a(k, k, 1f);
                // The background goes in the first pass only, so the visible pass does not darken
                // it twice; the bg setting is a percentage (40 gives alpha 0.4).
                if (!seen && config.levelheadBg > 0) box(w, config.levelheadBg / 100f);
                // Through walls the text uses alpha 0x20 out of 0xff; the visible pass is opaque
                // white, with colours coming from the formatting codes in the text.
                font.func_78276_b(shown, 0, 0, seen ? 0xffffffff : 0x20ffffff);
                GlStateManager.func_179121_F();
            }
        }

        // Restores the GL state changed above and pops the matrix pushed at the start, in matching
        // order.
        GlStateManager.func_179113_r();
        GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179121_F();
    }

    /**
     * Draws the dev or user mark at the given position, scaled to 0.53333336 in its own matrix.
     */
    private static void markAt(float x, float y, int alpha, boolean dev) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(0.53333336f, 0.53333336f, 1f);
        if (dev) Logo.drawDevMark(0, 0, 1, alpha); else Logo.drawMark(0, 0, 1, alpha);
        GlStateManager.func_179121_F();
        // Blending is turned on again after the pop, whatever state the logo drawing left behind.
        GlStateManager.func_179147_l();
    }

    // Dark background behind the label text.
    private static void box(int w, float alpha) {
        // Texturing is off while the quad draws, so the colour is plain black; the quad spans
        // -1..w+1 wide and -1..8 tall around one line of text.
        GlStateManager.func_179090_x();
        Tessellator t = Tessellator.func_178181_a();
        WorldRenderer wr = t.func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        wr.func_181662_b(-1, -1, 0).func_181666_a(0, 0, 0, alpha).func_181675_d();
        wr.func_181662_b(-1, 8, 0).func_181666_a(0, 0, 0, alpha).func_181675_d();
        wr.func_181662_b(w + 1, 8, 0).func_181666_a(0, 0, 0, alpha).func_181675_d();
        wr.func_181662_b(w + 1, -1, 0).func_181666_a(0, 0, 0, alpha).func_181675_d();
        t.func_78381_a();
        GlStateManager.func_179098_w();
    }

    /**
     * Name-hook entry for any entity. For players it draws the team arrow, then the label unless
     * the tag hook already handled them; for riding tag entities it forwards their text.
     */
    void afterName(Entity entity, double x, double y, double z) {
        // Real hook calls record hookAt; calls from worldDone's fallback do not.
        if (!fallback) hookAt = System.nanoTime();
        if (!Minecraft.func_71410_x().func_175598_ae().func_178627_a() && !game.isLunarClient()) return;
        if (entity instanceof EntityPlayer) namedThisFrame.add(entity);
        // Only an entity that rides something and passes the field check, and only when the static
        // Minecraft check passes, is sent to label, with fromTag=false.
        if (!(entity instanceof EntityPlayer)) {
            // A riding tag entity may carry a player's name.
            if (entity != null && entity.field_70154_o != null && entity.func_174833_aM() && Minecraft.func_71382_s())
                label(entity, entity.func_145748_c_().func_150254_d(), x, y, z, 64, false);
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = (EntityPlayer) entity;
        boolean self = p == mc.func_175606_aa();
        // The arrow is drawn before the handled check, so it still appears when the tag hook drew
        // the label.
        if (!self && config.teamArrow) teamArrow(mc, p, x, y, z);
        // Already drawn from the tag hook.
        if (handled == entity) { handled = null; return; }
        seenName++;
        // The local player is skipped when the settings field field_74320_O is 0.
        if (!Minecraft.func_71382_s() || self && mc.field_71474_y.field_74320_O == 0) return;
        if (p.func_98034_c(mc.field_71439_g)) return;
        // A player with a rider is left to the rider's tag, which reaches the player through
        // carrier.
        if (p.field_70153_n != null) return;

        // Make room for the below-name score line.
        double distSq = mc.func_175606_aa() == null ? 0 : p.func_70068_e(mc.func_175606_aa());
        // Only within 10 blocks (squared distance under 100), when not sneaking and when
        // scoreboard slot 2 has an objective; the label then moves up 0.276.
        if (!p.func_70093_af() && distSq < 100 && mc.field_71441_e.func_96441_U().func_96539_a(2) != null)
            y += 0.276f;

        if (!nameShown(mc, p)) {
            // When team rules hide the name, only the local player still gets a label: with Lunar
            // name tags it uses the display name, otherwise empty text, which draws the label
            // centred with no plate.
            if (self) label(p, game.lunarNameTags() ? p.func_145748_c_().func_150254_d() : "", x, y, z, 64, false);
            return;
        }
        label(p, p.func_145748_c_().func_150254_d(), x, y, z, 64, false);
    }

    // Prints tag details of the nearest players to the console.
    void dumpNearby() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) return;
        List<EntityPlayer> players = new ArrayList<>(mc.field_71441_e.field_73010_i);
        // Sorted by squared distance to the local player, so the loop covers the closest six, the
        // local player first.
        players.sort((a, b) -> Double.compare(a.func_70068_e(mc.field_71439_g), b.func_70068_e(mc.field_71439_g)));
        int n = 0;
        for (EntityPlayer p : players) {
            if (n++ >= 6) break;
            Team t = p.func_96124_cp();
            StringBuilder b = new StringBuilder("[Lookout] tag dump: ")
                    .append(p.func_70005_c_()).append(" self=").append(p == mc.field_71439_g)
                    .append(" dist=").append(String.format(Locale.ROOT, "%.1f", Math.sqrt(p.func_70068_e(mc.field_71439_g))))
                    .append(" display='").append(p.func_145748_c_().func_150254_d()).append('\'')
                    .append(" team=").append(t == null ? "-" : t.func_96661_b() + "/" + t.func_178770_i())
                    .append(" invisible=").append(p.func_98034_c(mc.field_71439_g))
                    .append(" sneak=").append(p.func_70093_af());
            // Walks the whole field_70153_n chain above the player and lists each rider's class,
            // name and field flag.
            for (Entity r = p.field_70153_n; r != null; r = r.field_70153_n)
                b.append(" rider=").append(r.getClass().getSimpleName()).append("('").append(r.func_95999_t())
                        .append("' shown=").append(r.func_174833_aM()).append(')');
            for (Entity e : mc.field_71441_e.field_72996_f) {
                if (e == p || e instanceof EntityPlayer || !e.func_145818_k_()) continue;
                double dx = e.field_70165_t - p.field_70165_t, dz = e.field_70161_v - p.field_70161_v, dy = e.field_70163_u - p.field_70163_u;
                // Lists named entities within 3 blocks horizontally (9, compared squared) and between 2
                // below and 5 above the player.
                if (dx * dx + dz * dz > 9 || dy < -2 || dy > 5) continue;
                b.append(String.format(Locale.ROOT, " near=%s('%s' d=%.1f,%.1f,%.1f riding=%s)",
                        e.getClass().getSimpleName(), e.func_95999_t(), dx, dy, dz,
                        e.field_70154_o == null ? "-" : e.field_70154_o.getClass().getSimpleName()));
            }
            System.out.println(b);
        }
    }

    /**
     * Draws a coloured downward triangle above a visible teammate while a game is on, seen through
     * walls and drawn larger with distance.
     */
    private void teamArrow(Minecraft mc, EntityPlayer p, double x, double y, double z) {
        if (!game.inGameNow() || mc.field_71439_g == null || p.func_98034_c(mc.field_71439_g)) return;
        if (!Minecraft.func_71382_s()) return;
        char colour = teammateColour(mc, p);
        if (colour == 0) return;
        // TEAM uses the font colour of the team's code; any other setting is looked up by name,
        // defaulting to green.
        int rgb = "TEAM".equals(config.teamArrowColor) ? mc.field_71466_p.func_175064_b(colour)
                : Highlight.named(config.teamArrowColor, Highlight.GREEN).rgb;
        Entity eye = mc.func_175606_aa();
        double dist = eye == null ? 0 : Math.sqrt(p.func_70068_e(eye));
        // Grows with distance so it stays readable far away.
        float s = config.teamArrowSize / 100f * (float) Math.max(1, dist / 8);
        // Example: size 100 at 24 blocks gives s=3, so the arrow is 18 units wide each side and 18
        // tall; below 8 blocks s stays at the size setting.
        float halfW = 6f * s;
        float h = 6f * s;
        // Thickness grows with s but never below 0.75 of the setting.
        float t = config.teamArrowThickness * Math.max(0.75f, s);
        // Higher when the level label sits above the name.
        float lift = 16 + ("ABOVE".equals(config.levelheadPos) && game.playingMode() == GameMode.RANKED ? 10 : 0);
        // Splits the packed 0xRRGGBB colour into 0-1 channel floats.
        float r = (rgb >> 16 & 0xff) / 255f, g = (rgb >> 8 & 0xff) / 255f, b = (rgb & 0xff) / 255f;

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b((float) x, (float) (y + p.field_70131_O + 0.5), (float) z);
        GL11.glNormal3f(0, 1, 0);
        // Turns only around the vertical axis, towards the viewer from the relative position, so
        // the arrow keeps upright when looked at from above.
        GlStateManager.func_179114_b((float) -Math.toDegrees(Math.atan2(-x, z)), 0, 1, 0);
        GlStateManager.func_179152_a(-NAME_TAG_SCALE, -NAME_TAG_SCALE, NAME_TAG_SCALE);

        GlStateManager.func_179140_f();
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179129_p();
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179097_i(); // visible through walls

        // The outline is drawn first, t larger and nearly opaque dark grey, so the coloured
        // triangle on top leaves a border of about t.
        if (config.teamArrowOutline) marker(0, -lift, halfW + t, h + t, 0.08f, 0.08f, 0.1f, 0.9f, 0f);
        // Raised by half the thickness, so the coloured triangle sits centred inside the outline.
        marker(0, -lift - t * 0.5f, halfW, h, r, g, b, 1f, 0.25f);

        GlStateManager.func_179089_o();
        GlStateManager.func_179098_w();
        GlStateManager.func_179126_j();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
    }

    // Downward triangle, lighter at the top corners.
    private static void marker(float x, float y, float halfW, float h, float r, float g, float b, float alpha, float light) {
        // Top corners move towards white by the light fraction: r=0.2 with light 0.25 gives 0.4.
        float tr = r + (1 - r) * light, tg = g + (1 - g) * light, tb = b + (1 - b) * light;
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        // Smooth shading blends the apex colour into the lighter corners, and is set back to flat
        // afterwards.
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        wr.func_181668_a(GL11.GL_TRIANGLES, DefaultVertexFormats.field_181706_f);
        // With y pointing down, y - 1.2h is above the apex, which makes the triangle point
        // downwards.
        wr.func_181662_b(x - halfW, y - h * 1.2f, 0).func_181666_a(tr, tg, tb, alpha).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x + halfW, y - h * 1.2f, 0).func_181666_a(tr, tg, tb, alpha).func_181675_d();
        tess.func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
    }

    /**
     * Draws a V as two quads of thickness t, from (x-a, y-h) and (x+a, y-h) down to the apex at
     * (x, y).
     */
    private static void chevron(float x, float y, float a, float h, float t, float r, float g, float b, float alpha) {
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        // left arm, then right arm, meeting at the apex.
        wr.func_181662_b(x - a, y - h - t, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x - a, y - h, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x, y - t, 0).func_181666_a(r, g, b, alpha).func_181675_d();

        wr.func_181662_b(x, y - t, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x, y, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x + a, y - h, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        wr.func_181662_b(x + a, y - h - t, 0).func_181666_a(r, g, b, alpha).func_181675_d();
        tess.func_78381_a();
    }

    /**
     * A player counts as spectating from their own field flag or from the lobby's spectator entry.
     */
    private boolean spectating(EntityPlayer p) {
        if (p.func_82150_aj()) return true;
        LobbyPlayer lp = game.findInLobby(p.func_70005_c_());
        return lp != null && lp.spectator;
    }

    // Own team remembered for the current world, so it survives becoming a spectator.
    private char ownTeam;
    /**
     * World in which ownTeam and ownTeamKey were recorded; a world change makes them stale.
     */
    private World ownTeamWorld;
    private String ownTeamKey;

    // Colour code of p's team when p is a teammate, otherwise 0.
    private char teammateColour(Minecraft mc, EntityPlayer p) {
        // Spectating players and Solo mode never get an arrow.
        if (spectating(p)) return 0;
        String mode = game.modeName();
        if ("Solo".equals(mode)) return 0;
        LobbyPlayer me = game.findInLobby(mc.field_71439_g.func_70005_c_());
        LobbyPlayer them = game.findInLobby(p.func_70005_c_());
        // The local player is playing when the lobby gives a team colour other than 0 or 'f' and
        // they are not spectating.
        boolean playing = me != null && me.teamColor != 0 && me.teamColor != 'f' && !spectating(mc.field_71439_g);
        String myKey = me == null ? null : LobbyReader.teamKey(me);
        // The team is recorded while playing, so matches still work after the local player becomes
        // a spectator in the same world.
        if (playing) { ownTeam = me.teamColor; ownTeamKey = myKey; ownTeamWorld = mc.field_71441_e; }
        if (ownTeamWorld != mc.field_71441_e) ownTeamKey = null;
        // A current lobby key wins over the remembered one; a matching key returns its first
        // character as the colour code.
        String ownKey = myKey != null ? myKey : ownTeamKey;
        if (ownKey != null) {
            String theirKey = them == null ? null : LobbyReader.teamKey(them);
            return theirKey != null && theirKey.equals(ownKey) ? ownKey.charAt(0) : 0;
        }
        // Without keys the colour codes are compared, with '7' excluded from matching.
        char own = playing ? me.teamColor : ownTeamWorld == mc.field_71441_e ? ownTeam : 0;
        if (them != null && own != 0 && own != '7' && them.teamColor == own) return own;
        // The scoreboard fallback is used only while playing.
        if (!playing) return 0;
        // Fall back to the scoreboard teams, taking the last colour code in the prefix.
        Team theirs = p.func_96124_cp();
        Team mine = mc.field_71439_g.func_96124_cp();
        if (theirs != null && mine != null && theirs.func_142054_a(mine)) {
            if (theirs instanceof ScorePlayerTeam) {
                String prefix = ((ScorePlayerTeam) theirs).func_96668_e();
                // Scans back from the second-to-last character, so i+1 stays in range: prefix
                // "§l§c" returns 'c'; a matching team with no colour code gets 'a'.
                for (int i = prefix.length() - 2; i >= 0; i--)
                    if (prefix.charAt(i) == '\u00a7' && "0123456789abcdef".indexOf(Character.toLowerCase(prefix.charAt(i + 1))) >= 0)
                        return Character.toLowerCase(prefix.charAt(i + 1));
            }
            return 'a';
        }
        return 0;
    }

    /**
     * Applies the team's name-tag visibility rule from the local player's view; a player without a
     * team is always shown.
     */
    private static boolean nameShown(Minecraft mc, EntityPlayer p) {
        Team theirs = p.func_96124_cp();
        Team mine = mc.field_71439_g.func_96124_cp();
        if (theirs == null) return true;
        switch (theirs.func_178770_i()) {
            case NEVER: return false;
            // A viewer without a team counts as allowed in both hide rules.
            case HIDE_FOR_OTHER_TEAMS: return mine == null || theirs.func_142054_a(mine);
            case HIDE_FOR_OWN_TEAM: return mine == null || !theirs.func_142054_a(mine);
            default: return true;
        }
    }

    /**
     * Builds the stats label, starting with the rank's colour code; rank S with elo 1500 in the
     * default format reads "[S 1500]" in that colour.
     */
    String labelText(RbwStats r) {
        // Without a stored rank, the rank comes from the elo.
        String rank = r.rank == null ? RbwStats.rankOf(r.elo) : r.rank;
        String c = "\u00a7" + RbwStats.colorOf(rank);
        switch (config.levelheadFormat) {
            case "RANK_ELO": return c + rank + " " + r.elo;
            case "BR_RANK": return c + "[" + rank + "]";
            case "RANK": return c + rank;
            case "BR_ELO": return c + "[" + r.elo + "]";
            case "ELO": return c + r.elo;
            case "DOT": return c + rank + " \u00b7 " + r.elo;
            // BR_RANK_ELO, and any format not listed here, use the bracketed rank-and-elo form.
            case "BR_RANK_ELO":
            default: return c + "[" + rank + " " + r.elo + "]";
        }
    }
}
