package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.flagger.CheatGuide;
import fr.elnonia.core.flagger.FlagMemory;
import fr.elnonia.core.flagger.Flagger;
import fr.elnonia.core.i18n.I18n;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;

/**
 * Lookout Flagger wiring: samples every lobby player each tick, feeds the engine and reports
 * flags as hoverable chat messages, plus a label for the flagged player's name.
 *
 * <p>Runs only while the flagger is enabled in the config and the "flagger" remote flag allows
 * it; chat alerts also need {@code flaggerChat} and the "local_alerts" flag. In test mode every
 * flag is also appended to a local log file.</p>
 */
final class GameFlagger {
    static final boolean RELEASED = true;

    /** Whether this user was granted team access. */
    private static volatile boolean team;

    static void team(boolean on) { team = on; }

    static boolean isTeamMember() { return team; }    // "is this user entitled"
    static boolean active() { return true; }             // always on
    /** Test mode is open to team members only. */
    static boolean testAllowed() { return team; }

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final RemoteFlags flags;
    private final Flagger flagger = new Flagger();
    /** Per-player swing and hurt state across ticks. */
    private final java.util.Map<java.util.UUID, Integer> lastSwingProgress = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> swingTick = new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, Integer> lastHurt = new java.util.HashMap<>();
    private int tick;
    private static final int SWING_WINDOW = 3;
    private static final double CANDIDATE_RANGE = 6.0;
    private final File logFile;

    GameFlagger(LookoutConfig config, LobbyReader lobby, RemoteFlags flags, File configDir) {
        this.logFile = new File(configDir, "lookout-flagger-log.txt");
        // memoryFile must be set before loadMemory reads it. loadMemory touches nothing else, so
        // config, lobby and flags may be assigned after it.
        this.memoryFile = new File(configDir, "lookout-flag-memory.txt");
        loadMemory();
        this.config = config;
        this.lobby = lobby;
        this.flags = flags;
    }

    /** Samples all players and evaluates. Called once per client tick. */
    void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        if (!active() || !config.flagger
                || mc.field_71441_e == null || mc.field_71439_g == null
                || lobby.mode() == null) {
            return;
        }
        if (!flags.allowed("flagger")) return;    // remote kill switch

        long now = System.currentTimeMillis();
        // Test mode needs both the config switch and team access.
        final boolean test = config.flaggerTest && testAllowed();
        flagger.testMode(test);

        // tick advances only while the flagger runs. SWING_WINDOW and BLAST_TICKS therefore count
        // active ticks, and time spent disabled does not age swings or blasts.
        tick++;
        scanBeds(mc);
        // Credit the local player as a swinger so remote swings get correct "exactly one" attribution.
        if (mc.field_71439_g.field_82175_bq && mc.field_71439_g.field_110158_av == 0) {
            swingTick.put(mc.field_71439_g.func_110124_au(), tick);
        }
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // Only EntityOtherPlayerMP instances are sampled, so the local player never gets a
            // Sample.
            if (!(p instanceof EntityOtherPlayerMP) || p.func_82150_aj() || p.func_175149_v()) continue;
            java.util.UUID id = p.func_110124_au();
            Integer before = lastSwingProgress.get(id);
            // A swing counts as new only while swinging and when the value has dropped below the
            // stored one. Storing Integer.MAX_VALUE whenever the player is not swinging makes the
            // next swing always register: stored 4 and now 1 starts a swing, stored 1 and now 3
            // does not.
            boolean swingStarted = p.field_82175_bq && (before == null || p.field_110158_av < before);
            lastSwingProgress.put(id, p.field_82175_bq ? p.field_110158_av : Integer.MAX_VALUE);
            if (swingStarted) swingTick.put(id, tick);
            net.minecraft.item.ItemStack using = p.func_71011_bu();
            net.minecraft.potion.PotionEffect speed = p.func_70660_b(net.minecraft.potion.Potion.field_76424_c);
            Flagger.Sample sample = new Flagger.Sample(id, p.func_70005_c_(),
                    p.field_70165_t, p.field_70163_u, p.field_70161_v,
                    p.field_70122_E, p.func_71039_bw(),
                    using != null && using.func_77973_b() instanceof net.minecraft.item.ItemSword,
                    swingStarted, p.field_70737_aN,
                    speed == null ? 0 : speed.func_76458_c() + 1,
                    p.func_70115_ae(), false,
                    p.field_70177_z, p.func_70051_ag())
                    // What surrounds him, read from our own world.
                    .wall(nearWall(mc.field_71441_e, p))
                    .stuck(p.func_70090_H() || p.func_70617_f_()    // water/ladder are not cheats
                            || mc.field_71441_e.func_180495_p(new BlockPos(p)).func_177230_c()
                                    == Blocks.field_150321_G)    // cobweb: slow movement is not fly
                    .landing(softUnder(mc.field_71441_e, p),
                            p.func_70694_bm() != null && p.func_70694_bm().func_77973_b()
                                    == Items.field_151079_bi)
                    .aim(p.field_70125_A, holdsBlock(p),
                            p.func_70093_af(),
                            jumpLevel(p))
                    .surface(onWater(mc.field_71441_e, p)
                                    && net.minecraft.enchantment.EnchantmentHelper.func_180318_b(p) == 0,
                            inWeb(mc.field_71441_e, p))
                    // Players bury themselves as a defense (and stand on ice), so being
                    // stuck in a block or running on ice must never reach a culprit.
                    .world(inBlock(mc.field_71441_e, p),
                            !p.field_70122_E && overVoid(mc.field_71441_e, p),
                            onIce(mc.field_71441_e, p))
                    .ladder(p.func_70617_f_())
                    .boosted(p.func_70096_w().func_75679_c(7) != 0
                            || nearBlast(p));
            for (Flagger.Flag flag : flagger.accept(sample, now)) {
                announce(mc, flag);
            }
        }

        // hits and fireballs run after every sample is taken. Swings started this tick are already
        // in swingTick. A blast recorded below reaches nearBlast only in the next tick.
        hits(mc, now);
        fireballs(mc, now);
    }

    /** Attributes this tick's hits to the one recent attacker and evaluates the engagement. */
    private void hits(Minecraft mc, long now) {
        for (EntityPlayer target : mc.field_71441_e.field_73010_i) {
            java.util.UUID tid = target.func_110124_au();
            Integer before = lastHurt.get(tid);
            lastHurt.put(tid, target.field_70737_aN);
            // The first sighting of a target never counts as a hit, and neither does an unchanged
            // or falling value. lastHurt is refreshed just above, before this skip, so the
            // baseline moves every tick.
            if (before == null || target.field_70737_aN <= before) continue;

            EntityPlayer attacker = null; int candidates = 0;
            for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
                if (p == target) continue;
                Integer swung = swingTick.get(p.func_110124_au());
                // tick - swung runs from 0 to SWING_WINDOW, so a swing in this tick or any of the
                // 3 before it qualifies: four ticks in all.
                if (swung != null && tick - swung <= SWING_WINDOW
                        && !(p.func_70032_d(target) > CANDIDATE_RANGE)) {
                    candidates ++; attacker = p;
                }
            }
            // Only a sole attacker is credited: with two candidates the hit cannot be
            // attributed, and pairing it with either would be a guess.
            if (candidates != 1 || !(attacker instanceof EntityOtherPlayerMP)) continue;

            flagger.meleeHit(tid);
            // Reach is measured from the attacker's eyes to the victim's nearest point.
            double ex = attacker.field_70165_t, ey = attacker.field_70163_u + attacker.func_70047_e(),
                    ez = attacker.field_70161_v;
            AxisAlignedBB box = target.func_174813_aQ();
            // Clamping each eye coordinate into the box gives the box's nearest point. With eye x
            // = 0 and a box spanning x 1.2 to 1.8, nx is 1.2. An eye inside the box on an axis
            // adds 0 on that axis.
            double nx = Math.max(box.field_72340_a, Math.min(ex, box.field_72336_d));
            double ny = Math.max(box.field_72338_b, Math.min(ey, box.field_72337_e));
            double nz = Math.max(box.field_72339_c, Math.min(ez, box.field_72334_f));
            double distance = Math.sqrt((nx - ex) * (nx - ex) + (ny - ey) * (ny - ey) + (nz - ez) * (nz - ez));
            // Angle from the attacker's own aim to the victim's centre.
            net.minecraft.util.Vec3 look = attacker.func_70676_i(1f);
            double cx = (box.field_72340_a + box.field_72336_d) / 2 - ex;
            double cy = (box.field_72338_b + box.field_72337_e) / 2 - ey;
            double cz = (box.field_72339_c + box.field_72334_f) / 2 - ez;
            double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The clamp keeps acos from returning NaN when rounding pushes the ratio slightly past
            // 1 or -1. A victim centre closer than 1e-6 gives an angle of 0.
            double angle = len < 1e-6 ? 0 : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                    (look.field_72450_a * cx + look.field_72448_b * cy + look.field_72449_c * cz) / len))));
            for (Flagger.Flag flag : flagger.attack(attacker.func_110124_au(), attacker.func_70005_c_(),
                    distance, angle, now)) {
                announce(mc, flag);
            }
            // Victim straight along +z gives 0. Victim straight along -x gives 90.
            double bearing = Math.toDegrees(Math.atan2(-cx, cz));   // 0 = due south, 90 = west
            for (Flagger.Flag flag : flagger.multiHit(attacker.func_110124_au(), attacker.func_70005_c_(),
                    tid, bearing, now)) {
                announce(mc, flag);
            }
        }
    }

    /** Previous tick's fireballs: position, movement, its length and ticks seen. */
    private final java.util.Map<Integer, double[]> fireballs = new java.util.HashMap<>();

    /**
     * Tracks TNT and fireballs: bombs that vanish are recorded as blasts, and a fireball that
     * turns around is checked for a deflecting player.
     */
    private void fireballs(Minecraft mc, long now) {
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        java.util.Set<Integer> bombs = new java.util.HashSet<>();
        for (net.minecraft.entity.Entity e : mc.field_71441_e.field_72996_f) {
            if (!(e instanceof net.minecraft.entity.item.EntityTNTPrimed)
                    && !(e instanceof net.minecraft.entity.projectile.EntityFireball)) continue;
            bombs.add(e.func_145782_y());
            // Remember where every bomb is, for as long as it exists.
            lastBomb.put(e.func_145782_y(), new double[]{e.field_70165_t, e.field_70163_u, e.field_70161_v});
        }
        // A bomb that vanished exploded: remember where and when, for nearBlast.
        for (java.util.Iterator<java.util.Map.Entry<Integer, double[]>> it = lastBomb.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry<Integer, double[]> b = it.next();
            if (bombs.contains(b.getKey())) continue;
            double[] p = b.getValue();
            blasts.addLast(new double[]{p[0], p[1], p[2], tick});
            it.remove();
        }
        while (!blasts.isEmpty() && tick - blasts.peekFirst()[3] > BLAST_TICKS) blasts.removeFirst();
        for (net.minecraft.entity.Entity e : mc.field_71441_e.field_72996_f) {
            if (!(e instanceof net.minecraft.entity.projectile.EntityFireball)) continue;
            seen.add(e.func_145782_y());
            double[] last = fireballs.get(e.func_145782_y());
            double dx = last == null ? 0 : e.field_70165_t - last[0];
            double dy = last == null ? 0 : e.field_70163_u - last[1];
            double dz = last == null ? 0 : e.field_70161_v - last[2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Both this step and the stored previous step must exceed 0.05, so the cosine below is
            // never a ratio of near-zero jitter.
            if (last != null && len > 0.05 && last[6] > 0.05) {
                // Cosine of now vs then: a strongly negative value is a hard turn around.
                double dot = (dx * last[3] + dy * last[4] + dz * last[5]) / (len * last[6]);
                // Seen for a few ticks first: a ball caught only as it spawned has no incoming
                // trajectory to deflect - its first observed "movement" is creation, not a bounce.
                if (dot < -0.5 && last[7] >= 3) deflected(mc, e, now);
            }
            // Count the ticks it has existed, not moved: a ball can stand almost still for
            // several ticks, and those are exactly the ticks the bounce happens in.
            if (len > 0.05 || last == null)
                fireballs.put(e.func_145782_y(), new double[]{e.field_70165_t, e.field_70163_u, e.field_70161_v, dx, dy, dz, len,
                        last == null ? 0 : last[7] + 1});
            else last[7] ++;
        }
        // Balls not seen this tick lose their history, so a reused id starts over with a tick
        // count of 0.
        fireballs.keySet().retainAll(seen);
    }

    /** Every bomb on the field, by entity id -> last seen position. */
    private final java.util.Map<Integer, double[]> lastBomb = new java.util.HashMap<>();

    /** Bombs that just blew up: position and the tick it happened. */
    private final java.util.ArrayDeque<double[]> blasts = new java.util.ArrayDeque<>();
    /** How long a blast counts, in ticks (3 s). */
    private static final int BLAST_TICKS = 60;
    /** How far from a blast a player counts as pushed by it. */
    private static final double BLAST_RANGE = 8.0;

    private boolean nearBlast(EntityPlayer p) {
        for (double[] b : blasts) {
            double dx = b[0] - p.field_70165_t, dy = b[1] - p.field_70163_u, dz = b[2] - p.field_70161_v;
            if (dx * dx + dy * dy + dz * dz <= BLAST_RANGE * BLAST_RANGE) return true;
        }
        return false;
    }

    private void deflected(Minecraft mc, net.minecraft.entity.Entity ball, long now) {
        // Credited only when exactly one player swung near the ball recently.
        EntityPlayer who = null; int candidates = 0;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            Integer swung = swingTick.get(p.func_110124_au());
            // 5.5 is the reach allowed around a ball, tighter than the 6.0 used for melee.
            if (swung != null && tick - swung <= SWING_WINDOW && !(p.func_70032_d(ball) > 5.5)) {
                candidates ++; who = p;
            }
        }
        if (candidates != 1 || !(who instanceof EntityOtherPlayerMP)) return;
        // Angle between his aim and the ball's centre.
        net.minecraft.util.Vec3 look = who.func_70676_i(1f);
        double cx = ball.field_70165_t - who.field_70165_t;
        // The ball is aimed at at half its height, and the player is measured from eye level.
        double cy = ball.field_70163_u + ball.field_70131_O / 2 - (who.field_70163_u + who.func_70047_e());
        double cz = ball.field_70161_v - who.field_70161_v;
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (len < 1e-6) return;    // ball at his eyes: no direction to measure
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                (look.field_72450_a * cx + look.field_72448_b * cy + look.field_72449_c * cz) / len))));
        for (Flagger.Flag flag : flagger.fireballHit(who.func_110124_au(), who.func_70005_c_(), angle, now)) {
            announce(mc, flag);
        }
    }

    /** Genuinely on water: four corners over liquid, not a shoreline pixel. */
    private static boolean onWater(net.minecraft.world.World world, EntityPlayer p) {
        // All four corners, 0.3 out and 0.1 below the feet, must be water. One solid corner means
        // not on water.
        for (double[] c : new double[][]{{0.3, 0.3}, {0.3, -0.3}, {-0.3, 0.3}, {-0.3, -0.3}}) {
            net.minecraft.block.Block b = world.func_180495_p(new BlockPos(
                    p.field_70165_t + c[0], p.field_70163_u - 0.1, p.field_70161_v + c[1])).func_177230_c();
            if (b.func_149688_o() != net.minecraft.block.material.Material.field_151586_h) return false;
        }
        return true;
    }

    /** A full, solid block physically occupying him at the legs and at the head. */
    private static boolean inBlock(net.minecraft.world.World world, EntityPlayer p) {
        // Both probes, 0.3 and 1.5 above the feet, must be solid full blocks. Standing half inside
        // a block does not count.
        for (double up : new double[]{0.3, 1.5}) {
            net.minecraft.block.Block b = world.func_180495_p(new BlockPos(
                    p.field_70165_t, p.field_70163_u + up, p.field_70161_v)).func_177230_c();
            if (!b.func_149686_d() || !b.func_149688_o().func_76230_c()) return false;
        }
        return true;
    }

    /**
     * Bare void: not one non-air block from where he is down to the bottom. Checked over loaded
     * ground only - a chunk we cannot see settles nothing.
     */
    private static boolean overVoid(net.minecraft.world.World world, EntityPlayer p) {
        int x = net.minecraft.util.MathHelper.func_76128_c(p.field_70165_t);
        int z = net.minecraft.util.MathHelper.func_76128_c(p.field_70161_v);
        // The column is scanned from the player's floored height, capped at 255, down to 0. At y =
        // 70 that is 71 lookups, which is why the caller asks only when he is off the ground.
        int top = Math.min(255, net.minecraft.util.MathHelper.func_76128_c(p.field_70163_u));
        // Negative heights and unloaded columns return false rather than void. Only block (x, 0,
        // z) decides whether the column is loaded.
        if (top < 0 || !world.func_175726_f(new BlockPos(x, 0, z)).func_177410_o()) return false;
        for (int y = top; y >= 0; y--) {
            if (world.func_180495_p(new BlockPos(x, y, z)).func_177230_c()
                    .func_149688_o() != net.minecraft.block.material.Material.field_151579_a) return false;
        }
        return true;
    }

    /** On a slippery surface: ice or packed ice under the feet. */
    private static boolean onIce(net.minecraft.world.World world, EntityPlayer p) {
        net.minecraft.block.Block b = world.func_180495_p(new BlockPos(
                p.field_70165_t, p.field_70163_u - 0.5, p.field_70161_v)).func_177230_c();
        return b == Blocks.field_150432_aD || b == Blocks.field_150403_cj;
    }

    /** In a cobweb: feet or head is in the block. */
    private static boolean inWeb(net.minecraft.world.World world, EntityPlayer p) {
        for (double up : new double[]{0.1, 1.5}) {
            if (world.func_180495_p(new BlockPos(p.field_70165_t, p.field_70163_u + up,
                    p.field_70161_v)).func_177230_c() == Blocks.field_150321_G) return true;
        }
        return false;
    }

    /**
     * Something that breaks a fall at or just under his feet: slime, hay, cobweb, ladder, vine
     * or any liquid.
     */
    private static boolean softUnder(net.minecraft.world.World world, EntityPlayer p) {
        // The probes are at the feet and 0.6 below them. Either one being soft is enough.
        for (double down : new double[]{0.0, 0.6}) {    // at his feet, and just under them
            net.minecraft.block.Block b = world.func_180495_p(new BlockPos(
                    p.field_70165_t, p.field_70163_u - down, p.field_70161_v)).func_177230_c();
            if (b == Blocks.field_180399_cE || b == Blocks.field_150407_cf    // slime, hay
                    || b == Blocks.field_150321_G                             // cobweb
                    || b == net.minecraft.init.Blocks.field_150468_ap         // ladder
                    || b == net.minecraft.init.Blocks.field_150395_bd         // vine
                    || b.func_149688_o().func_76224_d()) return true;         // liquid
        }
        return false;
    }

    /**
     * Beds found in the chunks around the player, so that a bed reported broken in chat can be
     * located and its distance to the breaker measured.
     */
    private final List<BlockPos> beds = new ArrayList<>();
    private Object bedsWorld;
    private int bedScanChunk = -1;

    private void scanBeds(Minecraft mc) {
        if (bedsWorld != mc.field_71441_e) {    // joined / changed dimension - start over
            bedsWorld = mc.field_71441_e;
            beds.clear();
            bedScanChunk = 0;
        }
        // A finished scan stays finished until the world object changes. Beds that appear later in
        // the same world are not picked up.
        if (bedScanChunk < 0) return;    // scan finished
        final int r = 6, side = r * 2 + 1;
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5
        // becomes -1, then -1 >> 4 = -1.
        int pcx = (int) Math.floor(mc.field_71439_g.field_70165_t) >> 4,
            pcz = (int) Math.floor(mc.field_71439_g.field_70161_v) >> 4;
        // A few chunks per tick, so the scan never stalls a frame.
        for (int n = 0; n < 3 && bedScanChunk < side * side; n++, bedScanChunk++) {
            // The index runs row by row. Index 14 is x offset 1 and z offset 1, minus r, which
            // gives chunk (pcx - 5, pcz - 5).
            int cx = pcx - r + bedScanChunk % side, cz = pcz - r + bedScanChunk / side;
            net.minecraft.world.chunk.Chunk c = mc.field_71441_e.func_72863_F().func_73154_d(cx, cz);
            if (c == null || c.func_76621_g()) continue;
            for (net.minecraft.world.chunk.storage.ExtendedBlockStorage sec : c.func_76587_i()) {
                if (sec == null || sec.func_76663_a()) continue;
                for (int y = 0; y < 16; y++)
                    for (int x = 0; x < 16; x++)
                        for (int z = 0; z < 16; z++)
                            if (sec.func_150819_a(x, y, z) == Blocks.field_150324_C && beds.size() < 64)
                                beds.add(new BlockPos((cx << 4) + x, sec.func_76662_d() + y, (cz << 4) + z));
            }
        }
        if (bedScanChunk >= side * side) bedScanChunk = -1;
    }

    /** Chat said a bed went - which one, we only know by what is no longer here. */
    void bedBroken(String breaker) {
        Minecraft mc = Minecraft.func_71410_x();
        if (breaker == null || mc.field_71441_e == null || !active() || !config.flagger
                || !flags.allowed("flagger")) return;
        EntityPlayer p = mc.field_71441_e.func_72924_a(breaker);
        if (!(p instanceof EntityOtherPlayerMP)) return;
        double ex = p.field_70165_t, ey = p.field_70163_u + p.func_70047_e(), ez = p.field_70161_v;
        double best = Double.MAX_VALUE;
        for (java.util.Iterator<BlockPos> it = beds.iterator(); it.hasNext();) {
            BlockPos b = it.next();
            if (mc.field_71441_e.func_180495_p(b).func_177230_c() == Blocks.field_150324_C) continue;
            // Every known bed that is missing is dropped here, and only the nearest distance is
            // passed on. A bed never counts twice.
            it.remove();    // gone now, and stays gone
            double d = Math.sqrt((b.func_177958_n() + 0.5 - ex) * (b.func_177958_n() + 0.5 - ex)
                    + (b.func_177956_o() + 0.3 - ey) * (b.func_177956_o() + 0.3 - ey)    // beds sit at 0.56
                    + (b.func_177952_p() + 0.5 - ez) * (b.func_177952_p() + 0.5 - ez));
            best = Math.min(best, d);
        }
        // best stays at MAX_VALUE when no tracked bed is missing, or when none were found.
        if (best == Double.MAX_VALUE) return;    // no known bed is missing
        for (Flagger.Flag f : flagger.bedBroken(p.func_110124_au(), p.func_70005_c_(), best, System.currentTimeMillis()))
            announce(mc, f);
    }

    /** Holding a placeable block right now - scaffold accessory, or legitimate bridging. */
    private static boolean holdsBlock(EntityPlayer p) {
        net.minecraft.item.ItemStack held = p.func_70694_bm();
        return held != null && held.func_77973_b() instanceof net.minecraft.item.ItemBlock;
    }

    /** Jump Boost level (0 = none). */
    private static int jumpLevel(EntityPlayer p) {
        net.minecraft.potion.PotionEffect jump = p.func_70660_b(net.minecraft.potion.Potion.field_76430_j);
        return jump == null ? 0 : jump.func_76458_c() + 1;
    }

    /** A movement-blocking block 0.6 to any side of him, at feet or head height. */
    private static boolean nearWall(net.minecraft.world.World world, EntityPlayer p) {
        if (world == null) return false;    // no world, no walls
        double[][] sides = {{0.6, 0}, {-0.6, 0}, {0, 0.6}, {0, -0.6}};
        for (double[] d : sides)
            for (int up = 0; up <= 1; up ++) {
                // Eight probes are taken: 0.6 out along each axis, at 0.1 and 1.1 above the feet.
                BlockPos pos = new BlockPos(p.field_70165_t + d[0], p.field_70163_u + up + 0.1,
                        p.field_70161_v + d[1]);
                if (world.func_180495_p(pos).func_177230_c().func_149688_o().func_76230_c()) return true;
            }
        return false;
    }

    private static final int EVIDENCE_LINES = 12;
    /**
     * 60 × 60,000 ms = 3,600,000 ms, one hour.
     */
    private static final long EVIDENCE_KEEP_MS = 60L * 60_000;
    /** Per player: the flags this session, lowercased name -> the lines that earned them. */
    private final java.util.Map<String, java.util.Deque<String>> evidence = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, Long> evidenceAt = new java.util.HashMap<>();
    private final java.util.Map<String, String> evidenceName = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> evidenceCount = new java.util.HashMap<>();
    /** Flags seen before, by account - persisted across sessions. */
    private static FlagMemory memory = new FlagMemory();
    private final File memoryFile;

    /** Per account: past sightings, saved in a file in the config directory. */
    static FlagMemory memory() { return memory; }

    /** Reads the saved memory; without a file the empty one stays. */
    private void loadMemory() {
        try {
            if (memoryFile.isFile())
                memory = FlagMemory.parse(java.nio.file.Files.readAllLines(
                        memoryFile.toPath(), java.nio.charset.StandardCharsets.UTF_8),
                        System.currentTimeMillis());
        } catch (IOException | RuntimeException e) {
            memory = new FlagMemory();    // unreadable/corrupt file: a fresh memory, never a crash
        }
    }

    /** Rewrites the whole memory file. */
    private void saveMemory() {
        try {
            java.nio.file.Files.write(memoryFile.toPath(),
                    memory.lines(System.currentTimeMillis()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // Memory loss costs a badge, never detection - log nothing, keep flagging.
        }
    }

    void onFlag(java.util.function.BiConsumer<String, String> listener) { onFlag = listener; }

    /** Called with (player name, check name) for each flag shown in chat. */
    private java.util.function.BiConsumer<String, String> onFlag;

    /** Records the flag as evidence against its player. */
    private void remember(Flagger.Flag flag) {
        String key = flag.name.toLowerCase(java.util.Locale.ROOT);
        java.util.Deque<String> lines = evidence.get(key);
        if (lines == null) evidence.put(key, lines = new java.util.ArrayDeque<>());
        // Lines look like "hh:mm:ss REACH 3.41 x2". Locale.ROOT keeps the decimal point a dot. The
        // time contains no space, so field 1 of a split on spaces is always the check name, which
        // flaggedChecks and flaggedPlayers rely on.
        lines.addLast(String.format(java.util.Locale.ROOT, "%tT %s %.2f x%d",
                new java.util.Date(), flag.check.name(), flag.value, flag.hits));
        while (lines.size() > EVIDENCE_LINES) lines.removeFirst();
        evidenceAt.put(key, System.currentTimeMillis());
        evidenceName.put(key, flag.name);
        Integer n = evidenceCount.get(key);
        evidenceCount.put(key, n == null ? 1 : n + 1);
    }

    /** Check names already flagged on this player this session - newest first, no duplicates. */
    List<String> flaggedChecks(String name) {
        forgetOld();
        java.util.Deque<String> lines = evidence.get(name.toLowerCase(java.util.Locale.ROOT));
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (lines != null)
            for (Iterator<String> it = lines.descendingIterator(); it.hasNext();) {
                String[] p = it.next().split(" ");
                if (p.length >= 2) out.add(p[1]);
            }
        return new ArrayList<>(out);
    }

    /** The flags recorded against this player, newest first, capped at 480 characters. */
    String evidenceOf(String name) {
        forgetOld();
        java.util.Deque<String> lines = evidence.get(name.toLowerCase(java.util.Locale.ROOT));
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (Iterator<String> it = lines.descendingIterator(); it.hasNext();) {
            String line = it.next();
            // The +2 reserves room for the "; " separator. Because the loop breaks, a newest line
            // longer than 478 characters yields an empty string.
            if (out.length() + line.length() + 2 > 480) break;
            out.append(out.length() == 0 ? "" : "; ").append(line);
        }
        return out.toString();
    }

    /** Everything flagged this session: {name, hits, last check}, worst first. */
    List<String[]> flaggedPlayers() {
        forgetOld();
        List<String[]> out = new ArrayList<>();
        for (java.util.Map.Entry<String, java.util.Deque<String>> e : evidence.entrySet()) {
            String last = e.getValue().peekLast();
            String check = last == null ? "" : last.split(" ")[1];
            out.add(new String[]{evidenceName.get(e.getKey()), String.valueOf(evidenceCount.get(e.getKey())), check});
        }
        // Sorting is highest count first. Collections.sort is stable, so equal counts keep the
        // order in which players were first flagged, which the LinkedHashMap preserves.
        Collections.sort(out, (a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return out;
    }

    private void forgetOld() {
        long now = System.currentTimeMillis();
        Iterator<java.util.Map.Entry<String, Long>> it = evidenceAt.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Long> e = it.next();
            // An entry is dropped an hour after its last flag, not its first. Every flag renews
            // it.
            if (now - e.getValue() < EVIDENCE_KEEP_MS) continue;
            evidence.remove(e.getKey());
            evidenceName.remove(e.getKey());
            evidenceCount.remove(e.getKey());
            it.remove();
        }
    }

    /**
     * The report's cheat key for the engine's check - coarse on purpose. An unmapped check lands
     * under "other".
     */
    static String cheatOf(String check) {
        // Switching on a String throws for a null check. Any name not listed returns "other".
        switch (check) {
            case "KILLAURA":    return "killaura";
            case "REACH":       return "reach";
            case "AUTOBLOCK":   return "autoblock";
            case "OMNISPRINT":  return "omnisprint";
            case "AUTOCLUTCH":  return "autoclutch";
            case "NOFALL":      return "nofall";
            case "BEDNUKER":    return "bednuker";
            // the whole air/world-exploit family is reported as speed
            case "STEP": case "SPIDER": case "HIGHJUMP": case "JESUS":
            case "NOWEB": case "LONGJUMP": case "PHASE": case "GLIDE":
            case "AIRJUMP": case "FASTLADDER":
                                return "speed";
            case "ANTIFIREBALL": return "antifireball";
            case "ANTIVOID":    return "antivoid";
            case "BLINK":       return "blink";
            case "VELOCITY":    return "velocity";
            case "NOSLOW":      return "noslow";
            // build cheats all land on Scaffold.
            case "SCAFFOLD": case "TOWER": case "EAGLE":
                                return "scaffold";
            case "SPEED": case "FLY": return "speed";
            default:            return "other";
        }
    }

    private final Map<String, Integer> flaggedTimes = new HashMap<>();

    /** How often this player was flagged in chat since the last world change. */
    private int timesFlagged(String name) {
        Integer n = flaggedTimes.get(name);
        n = n == null ? 1 : n + 1;
        flaggedTimes.put(name, n);
        return n;
    }

    private void announce(Minecraft mc, Flagger.Flag flag) {
        // Evidence first and unconditionally - test mode and a silenced alert both still record,
        // so switching the chat alerts on never comes with an empty history to report from.
        remember(flag);
        // Test mode: every flag also goes to the local log file.
        if (config.flaggerTest && testAllowed()) log(flag);
        // Experimental flags return before timesFlagged, memory, onFlag and the sound, so they
        // never raise the ×N or weekly counts.
        if (flag.check.experimental) {
            // Experimental check: only ever a local chat line — never a report, never counted.
            if (flags.allowed("local_alerts"))
                Notifier.say(Notifier.Kind.FLAG, "\u00a78[TEST] \u00a7e\u2691 \u00a7f" + flag.name
                        + " \u00a77" + I18n.t("flagger.short." + flag.check.name())
                        + " \u00a78(" + String.format(java.util.Locale.ROOT, "%.2f", flag.value) + ")");
            return;
        }
        // Chat needs both the config switch and the remote flag. Evidence and the log are written
        // even when either one is off.
        if (!config.flaggerChat || !flags.allowed("local_alerts")) return;
        // The beta notice is shown once per GameFlagger. onWorldChange does not reset it.
        if (!betaSaid) {
            betaSaid = true;
            Notifier.say(Notifier.Kind.FLAG, "\u00a78" + I18n.t("flagger.beta"));
        }
        // Only a real player name is offered for a report click.
        boolean named = ChatText.isPlayerName(flag.name);
        Flagger.Category cat = flag.check.category;
        // flaggedTimes is keyed by the name exactly as given, unlike the lowercased evidence keys.
        // It counts only the flags that reach chat.
        int times = timesFlagged(flag.name);
        // The persisted memory counts sightings across sessions.
        long nowMs = System.currentTimeMillis();
        // The file is rewritten only when record reports a change.
        if (memory.record(flag.name, flag.check.name(), nowMs)) saveMemory();
        if (onFlag != null) onFlag.accept(flag.name, flag.check.name());
        int week = memory.count(flag.name, nowMs);
        // Hover: category -> what it means -> what the check is and how to spot it.
        String hover = "\u00a7" + cat.color + "\u00a7l" + I18n.t("flagger.cat." + cat.name())
                + "\u00a7r \u00a77- " + I18n.t("flagger.cat_note." + cat.name())
                + "\n\u00a7f" + I18n.t("flagger.short." + flag.check.name()) + "\u00a77: "
                + I18n.t(CheatGuide.of(flag.check).whatKey())
                + "\n\u00a7f" + I18n.t("cheats.spot") + " \u00a77" + I18n.t(CheatGuide.of(flag.check).spotKey())
                + (named ? "\n\n\u00a7e" + I18n.t("report.click") : "");
        // The category is the headline, followed by the player, the check and a [Report] handle.
        Notifier.say(Notifier.Kind.FLAG,
                "\u00a7" + cat.color + "\u2691 \u00a7l" + I18n.t("flagger.cat." + cat.name()).toUpperCase(java.util.Locale.ROOT)
                + " \u00a7r\u00a7f" + flag.name + " \u00a77" + I18n.t("flagger.short." + flag.check.name())
                + (times > 1 ? " \u00a78\u00d7" + times : "")
                + (week > 1 ? " \u00a78\u00b7 " + I18n.t("flagger.week", week) : "")
                + (named ? " \u00a78[" + Accent.chat() + I18n.t("flagger.report") + "\u00a78]" : ""),
                named ? "/lookout report " + flag.name + " flag:" + cheatOf(flag.check.name()) : null,
                hover);
        Sounds.play(GameAlert.Sound.THREAT, config);
    }

    private boolean betaSaid;

    /** Appends one flag line to the local log file - the false-positive feedback record. */
    private void log(Flagger.Flag flag) {
        // Tab-separated fields: date, time, mode, name, check, value to 3 decimals, hits. The file
        // is opened for appending on each flag and closed again.
        String line = String.format(java.util.Locale.ROOT, "%tF %<tT\t%s\t%s\t%s\t%.3f\t%d%n",
                new java.util.Date(), lobby.mode(), flag.name, flag.check, flag.value, flag.hits);
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(logFile, true), "UTF-8")) {
            w.write(line);
        } catch (IOException e) {
            System.err.println("[Lookout] could not write the flagger log: " + e);
        }
    }

    /** Tab/nametag decoration: flag summary if flagged, else - for players we already have on
     *  record - the times-flagged tag from the saved memory. */
    String label(java.util.UUID uuid) { return label(uuid, null); }
    String label(java.util.UUID uuid, String name) {
        // The first check in the returned list picks the label. An experimental one is shown
        // yellow with a trailing "?".
        List<Flagger.Check> checks = flagger.flags(uuid);
        // With the flagger off the label is empty even when flags exist, and memory is not
        // consulted either.
        if (!config.flagger || !active()) return ""; // flagger turned off: no label
        if (checks.isEmpty()) {
            // No live flag this session - surface past offenders from memory.
            int week = name == null ? 0 : memory.count(name, System.currentTimeMillis());
            return week > 0 ? "\u00a76\u2691 " + week + "\u00d7" : "";
        }
        Flagger.Check first = checks.get(0);
        return (first.experimental ? "\u00a7e\u2691 " : "\u00a76\u2691 ") + I18n.t("flagger.short." + first.name())
                + (first.experimental ? "?" : "");
    }

    /** Drops per-world flagger state when the world changes (new lobby); the evidence history
     *  is kept. */
    void onWorldChange() {
        // The evidence maps, memory and betaSaid survive this; the old world's bombs don't. Beds
        // are reset separately by scanBeds when the world object changes.
        lastBomb.clear();
        blasts.clear();
        fireballs.clear();
        flaggedTimes.clear();
        flagger.reset();
        lastSwingProgress.clear();
        swingTick.clear();
        lastHurt.clear();
    }
}
