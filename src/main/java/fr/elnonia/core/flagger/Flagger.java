package fr.elnonia.core.flagger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scores each game tick of a player against a set of movement and combat checks and yields a
 * {@link Flag} once a check reaches its threshold inside its time window. A player is flagged at
 * most once per check. Pure data + state map: feed it {@link Sample}s and combat events.
 *
 * <p>Categories (the group a check's flags are shown under):
 * <ul>
 *   <li><b>BLATANT</b> — obvious cheating behaviour.</li>
 *   <li><b>CLOSET</b> — subtler behaviour that is harder to tell from legitimate play.</li>
 * </ul>
 */
public final class Flagger {
    static final double TELEPORT = 2.0;
    static final double NOSLOW_SPEED = 0.19;
    static final int NOSLOW_GRACE_TICKS = 6;
    static final double SPEED_LIMIT = 0.36;
    static final int HOVER_TICKS = 30;
    static final double SPRINT_ANGLE = 100.0;
    static final double BRIDGE_PITCH = 60.0;
    static final double BRIDGE_GROUND = 0.3;
    static final double BRIDGE_AIR = 0.55;
    static final int PLACE_TICKS = 3;
    static final double TOWER_CLIMB = 2.8;
    static final int TOWER_WINDOW = 20;
    static final double TOWER_DRIFT = 0.15;
    static final double EAGLE_PITCH = 65.0;
    static final double AIM_ANGLE = 75.0;
    static final double REACH_LIMIT = 3.6;
    static final int KB_TICKS = 5;
    static final double KB_MIN = 0.1;
    static final int EAGLE_DOUBLE_GAP = 2;
    static final int EAGLE_SAMPLES = 20;
    static final int EAGLE_MIN_SAMPLES = 8;
    static final double EAGLE_RATIO = 0.85;
    static final double CLUTCH_FALL = 1.5;
    static final int CLUTCH_TICKS = 2;
    static final double STEP_RISE = 0.95;
    static final double STEP_FLAT = 0.1;
    static final int SPIDER_TICKS = 40;
    static final double SPIDER_CLIMB = 3.0;
    static final double NUKER_REACH = 6.5;
    static final long MULTI_MS = 200L;
    static final double MULTI_ANGLE = 90.0;
    static final double HIGHJUMP_RISE = 2.2;
    static final double JESUS_SPEED = 0.18;
    static final int JESUS_TICKS = 10;
    static final double WEB_SPEED = 0.2;
    static final int WEB_TICKS = 5;
    static final double LONGJUMP_DIST = 5.5;
    static final double LONGJUMP_AVG = 0.5;
    static final int LONGJUMP_TICKS = 6;
    static final int PHASE_TICKS = 5;
    static final double PHASE_DIST = 0.5;
    static final double VOID_FALL = 3.0;
    static final double VOID_RISE = 0.8;
    static final int GLIDE_TICKS = 15;
    static final double GLIDE_FALL = 0.2;
    static final double AIRJUMP_DROP = 0.5;
    static final double AIRJUMP_RISE = 0.75;
    static final double LADDER_SPEED = 0.2;
    static final int LADDER_TICKS = 4;
    static final double FIREBALL_ANGLE = 100.0;
    static final double NOFALL_MIN = 5.0;
    static final int NOFALL_FLASH_TICKS = 3;
    static final int NOFALL_HIT_MASK = 10;
    static final int BLINK_STILL = 10;
    static final int BLINK_TICKS = 4;
    static final double BLINK_MIN = 4.0;
    static final double BLINK_MAX = 15.0;

    public enum Category {
        BLATANT('c'), CLOSET('6');
        /** Colour code used when displaying this category. */
        public final char color;
        Category(char color) { this.color = color; }
    }

    public enum Check {
        AUTOBLOCK(Category.BLATANT, 10, 20_000, false),
        /** Using an item without being slowed. */
        NOSLOW(Category.BLATANT, 30, 10_000, false),
        /** Ground speed well above the Speed-boosted ceiling. Experimental. */
        SPEED(Category.BLATANT, 20, 10_000, true),
        /** A sustained airborne hover after climbing. Experimental, test mode only. */
        FLY(Category.BLATANT, 1, 10_000, true),
        /** Placing blocks while looking down (pitch 60+) and moving faster than bridging allows. */
        SCAFFOLD(Category.BLATANT, 8, 5_000, false),
        /** Climbing while placing straight down (pitch 70+) near-stationary. */
        TOWER(Category.BLATANT, 3, 15_000, false),
        /** Bridging with repeated one-tick sneak taps. */
        EAGLE(Category.CLOSET, 15, 10_000, false),
        /** Hitting far off the look direction, or two targets far apart within 200 ms. */
        KILLAURA(Category.BLATANT, 8, 30_000, true),
        /** Placing a block within 2 ticks of starting to clutch during a 1.5+ block fall. */
        AUTOCLUTCH(Category.BLATANT, 3, 60_000, true),
        /** Landing a long fall without taking damage. */
        NOFALL(Category.BLATANT, 3, 60_000, true),
        /** A 4–15 block jump in position after standing still. */
        BLINK(Category.CLOSET, 4, 60_000, true),
        /** Rising about a block or more while staying on the ground. */
        STEP(Category.BLATANT, 5, 30_000, true),
        /** Climbing 3+ blocks against a wall without placing. */
        SPIDER(Category.BLATANT, 2, 60_000, true),
        /** Breaking a bed from beyond reach. */
        BEDNUKER(Category.BLATANT, 1, 60_000, true),
        /** Jumping far higher than an un-buffed jump allows. */
        HIGHJUMP(Category.BLATANT, 2, 60_000, true),
        /** Walking fast-and-stable on water. */
        JESUS(Category.BLATANT, 2, 60_000, true),
        /** Moving inside cobwebs at full pace. */
        NOWEB(Category.BLATANT, 2, 60_000, true),
        /** Covering far more horizontal distance in one jump than vanilla allows. */
        LONGJUMP(Category.BLATANT, 2, 60_000, true),
        /** Moving sustained through solid blocks. */
        PHASE(Category.BLATANT, 2, 60_000, true),
        /** Rising back up after falling 3+ blocks over the void. */
        ANTIVOID(Category.BLATANT, 1, 60_000, true),
        /** Falling far more slowly than free-fall allows while airborne. */
        GLIDE(Category.BLATANT, 2, 60_000, true),
        /** Gaining height mid-air after a drop, without touching the ground. */
        AIRJUMP(Category.BLATANT, 2, 60_000, true),
        /** Climbing a ladder/vine much faster than vanilla. */
        FASTLADDER(Category.BLATANT, 2, 60_000, true),
        /** Hitting a fireball far outside the look direction. */
        ANTIFIREBALL(Category.BLATANT, 2, 60_000, true),
        /** Attacking past the vanilla reach ceiling. Experimental. */
        REACH(Category.CLOSET, 5, 30_000, true),
        /** Sprinting well off the look direction (omnidirectional sprint). */
        OMNISPRINT(Category.BLATANT, 20, 10_000, true),
        /** A hit resolving with no horizontal knockback (anti-knockback / velocity). Experimental. */
        VELOCITY(Category.CLOSET, 6, 30_000, true);

        public final Category category;
        /**
         * The number of hits inside windowMs needed to flag.
         */
        public final int threshold;
        public final long windowMs;
        /**
         * Experimental checks score only while test mode is on.
         */
        public final boolean experimental;

        Check(Category category, int threshold, long windowMs, boolean experimental) {
            this.category = category;
            this.threshold = threshold;
            this.windowMs = windowMs;
            this.experimental = experimental;
        }
    }

    public static final class Flag {
        public final UUID uuid;
        public final String name;
        public final Check check;
        public final int hits;
        public final double value;

        Flag(UUID uuid, String name, Check check, int hits, double value) {
            this.uuid = uuid;
            this.name = name;
            this.check = check;
            this.hits = hits;
            this.value = value;
        }
    }

    /** One game tick of input for a player. Ground/item-use are reported, not inferred. */
    public static final class Sample {
        final UUID uuid;
        final String name;
        final double x;
        final double y;
        final double z;
        final boolean onGround;
        final boolean usingItem;
        final boolean blockingSword;
        final boolean swingStarted;
        final int hurtTime;
        final int speedLevel;
        final boolean riding;
        final boolean mayFly;
        // Aim and building state; the defaults leave the bridging checks inert for samples that
        // don't set it.
        double pitch = Double.NaN;
        boolean holdingBlock;
        boolean sneaking;
        int jumpLevel;
        // Movement exemptions: stuck, externally boosted, or on a climbable.
        boolean stuck;
        boolean boosted;
        boolean ladder;
        // World state under the player that can't be derived from coordinates: inside a solid
        // block, over the void, on ice.
        boolean inBlock;
        boolean overVoid;
        boolean ice;
        // Surface checks: on top of water, inside cobwebs.
        boolean onWater;
        boolean inWeb;
        // Landing state: a surface that cancels fall damage, and a pearl teleport this tick.
        boolean soft;
        boolean pearl;

        /** Whether this tick's movement was caused by an external velocity boost; the launch-
         *  sensitive checks yield to it. */
        public Sample boosted(boolean boosted) { this.boosted = boosted; return this; }

        /** Whether the player is on a climbable (ladder / vine) this tick. */
        public Sample ladder(boolean ladder) { this.ladder = ladder; return this; }

        /** World facts that don't come from movement: whether the player is inside a solid block,
         *  whether there is void below, and whether the surface under them is ice. */
        public Sample world(boolean inBlock, boolean overVoid, boolean ice) {
            this.inBlock = inBlock; this.overVoid = overVoid; this.ice = ice; return this;
        }

        /** Whether the player stands on top of water or inside cobwebs. */
        public Sample surface(boolean onWater, boolean inWeb) {
            this.onWater = onWater; this.inWeb = inWeb; return this;
        }

        /** Whether the player is on a surface that cancels fall damage, and whether an ender
         *  pearl teleported them this tick. */
        public Sample landing(boolean soft, boolean pearl) { this.soft = soft; this.pearl = pearl; return this; }

        /** Whether the player is stuck this tick; exempts several movement checks. */
        public Sample stuck(boolean stuck) {
            this.stuck = stuck;
            return this;
        }

        /** Aim/building state for the bridging checks. [pitch] is the look pitch in degrees
         *  (90 = straight down); [holdingBlock] whether a placeable is in hand; [sneaking] whether
         *  they're crouching; [jumpLevel] active jump amplifier. */
        public Sample aim(double pitch, boolean holdingBlock, boolean sneaking, int jumpLevel) {
            this.pitch = pitch;
            this.holdingBlock = holdingBlock;
            this.sneaking = sneaking;
            this.jumpLevel = jumpLevel;
            return this;
        }

        /** Whether a solid block is horizontally next to the player. */
        public Sample wall(boolean againstWall) {
            this.againstWall = againstWall;
            return this;
        }
        boolean againstWall;

        public Sample(UUID uuid, String name, double x, double z, boolean onGround, boolean usingItem,
                      boolean blockingSword, boolean swingStarted, int hurtTime, int speedLevel, boolean riding) {
            // y is fixed at 0 and mayFly at true, which also leaves yaw NaN and omnisprint inert.
            this(uuid, name, x, 0, z, onGround, usingItem, blockingSword, swingStarted, hurtTime, speedLevel, riding, true);
        }

        /** [mayFly] — the player may fly legitimately, so exclude from Fly. */
        public Sample(UUID uuid, String name, double x, double y, double z, boolean onGround, boolean usingItem,
                      boolean blockingSword, boolean swingStarted, int hurtTime, int speedLevel, boolean riding,
                      boolean mayFly) {
            this(uuid, name, x, y, z, onGround, usingItem, blockingSword, swingStarted, hurtTime, speedLevel,
                    riding, mayFly, Double.NaN, false);
        }

        /** [yaw]/[sprinting] — the omnisprint signal: horizontal movement direction vs look yaw and
         *  sprint state. */
        public Sample(UUID uuid, String name, double x, double y, double z, boolean onGround, boolean usingItem,
                      boolean blockingSword, boolean swingStarted, int hurtTime, int speedLevel, boolean riding,
                      boolean mayFly, double yaw, boolean sprinting) {
            this.yaw = yaw;
            this.sprinting = sprinting;
            this.uuid = uuid;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.onGround = onGround;
            this.usingItem = usingItem;
            this.blockingSword = blockingSword;
            this.swingStarted = swingStarted;
            this.hurtTime = hurtTime;
            this.speedLevel = speedLevel;
            this.riding = riding;
            this.mayFly = mayFly;
        }
        final double yaw;
        final boolean sprinting;
    }

    // Per-player detector state.
    private static final class State {
        double lastX, lastY, lastZ;
        boolean seen;
        int usingTicks;
        // Fly: consecutive airborne non-descending ticks, the altitude the run started at, and
        // whether it climbed at any point.
        int hover;
        double hoverStartY;
        boolean hoverRose;
        // Bridging: tick counter, last swing tick, recent tower heights, current sneak length.
        int ticks;
        /**
         * Far enough back that no swing window is open at the start.
         */
        int swingAt = -100;
        final java.util.ArrayDeque<Double> towerYs = new java.util.ArrayDeque<>();
        int sneakTicks;
        // Eagle: ticks since the last sneak release, a one-tick tap awaiting its verdict, whether
        // a new press followed a release too quickly, and recent sneak lengths while bridging.
        int releasedTicks = 100;
        boolean pendingTap;
        boolean inDouble;
        final java.util.ArrayDeque<Integer> sneakLens = new java.util.ArrayDeque<>();
        // Step: rolling (y, grounded) samples over the last 7 ticks.
        final java.util.ArrayDeque<double[]> stepYs = new java.util.ArrayDeque<>();
        // Spider: climb-against-the-wall streak and its starting altitude.
        int climbTicks;
        double climbStart;
        // Multi-aura: the last attack target, its bearing, and when it was hit.
        UUID lastTarget;
        double lastBearing;
        long lastHitAt;
        // No-fall: the current descent, its top, whether anything softened it, the last hurt tick
        // and the landing tick still waiting for damage.
        boolean descending;
        double descentTop;
        boolean softOnTheWay;
        int hurtAt = -100;
        /**
         * -1 means no landing awaiting damage. The same convention applies to burstTicks, clutchAt
         * and kbAt.
         */
        int landAt = -1;
        // Blink: ticks stood still, the running burst and where it started, last pearl tick.
        int stillTicks;
        int burstTicks = -1;
        double burstX, burstZ;
        int pearlAt = -1000;
        // Autoclutch: last ground height, previous aim and held item, tick the clutch started.
        double groundY = Double.NaN;
        double lastPitch = Double.NaN;
        boolean lastHolding;
        int clutchAt = -1;
        // Velocity: last melee hit taken, the measurement start and origin, and whether it's void.
        int meleeAt = -100;
        int kbAt = -1;
        double kbX, kbZ;
        boolean kbBlocked;
        // HighJump: the ground level at the last grounded tick, whether the arc is clean, and
        // whether it already flagged. Judged once per arc.
        double jumpBase = Double.NaN;
        boolean jumpClean;
        boolean jumpDone;
        // Jesus: consecutive ticks on top of water at land speed. NoWeb: consecutive ticks inside
        // a cobweb at land speed.
        int waterRun;
        int webRun;
        // Longjump: airborne ticks and horizontal distance of the current jump, judged once on
        // landing.
        int airTicks;
        double airDist;
        boolean airClean;
        boolean lastGround = true;
        // Phase: consecutive ticks of movement with the player inside a solid block.
        int phaseTicks;
        double phaseDist;
        // AntiVoid: the top and lowest point of an airborne run over the void, and a
        // once-per-run latch after flagging.
        double voidTop = Double.NaN;
        double voidLow;
        boolean voidDone;
        // Glide: consecutive airborne ticks of slow descent.
        int glideTicks;
        // Fastladder: consecutive ticks climbing much faster than a vanilla climbable allows.
        int ladderRun;
        // Airjump: an airborne run's altitude top and floor, and whether this run was already
        // flagged — one flag per run, not per tick.
        double airTop = Double.NaN;
        double airLow;
        boolean airJumped;
        /**
         * Timestamps in ms of recent hits per check, pruned to the check's window on each hit.
         */
        final Map<Check, List<Long>> hits = new EnumMap<>(Check.class);
        final Map<Check, Boolean> flagged = new EnumMap<>(Check.class);
    }

    private final Map<UUID, State> players = new HashMap<>();

    // Experimental checks only report in test mode; Speed, Fly and Reach are only evaluated in it.
    private volatile boolean testMode;
    public void testMode(boolean on) { this.testMode = on; }

    /** Scores one tick and returns any check that just crossed its threshold. */
    public List<Flag> accept(Sample s, long now) {
        State st = players.get(s.uuid);
        if (st == null) { players.put(s.uuid, st = new State()); }
        List<Flag> out = new ArrayList<>(0);
        // Captured before the stored position is overwritten below. Omnisprint also uses it.
        final double prevX = st.lastX, prevZ = st.lastZ; // for blink's burst-displacement reading
        // The first sample of a player has no previous position and reads as zero movement.
        final double speed = st.seen ? Math.hypot(s.x - st.lastX, s.z - st.lastZ) : 0;
        final double dy = st.seen ? s.y - st.lastY : 0;
        // A move of more than 2 blocks in one tick is treated as a teleport; the recorded position
        // still advances.
        final boolean teleported = st.seen && (speed > TELEPORT || Math.abs(dy) > TELEPORT);
        st.lastX = s.x;
        st.lastY = s.y;
        st.lastZ = s.z;
        st.seen = true;
        // Updated before the teleport return, so a teleport tick still extends the item-use run.
        st.usingTicks = s.usingItem ? st.usingTicks + 1 : 0;

        // Blink runs on every tick, teleported or riding or not.
        blink(st, s, speed, prevX, prevZ, now, out);

        // A teleport or riding tick skips every other check and drops all running movement state,
        // which belonged to the old position.
        if (teleported || s.riding) {
            st.hover = 0;
            st.descending = false;
            st.landAt = -1;
            st.jumpBase = Double.NaN;
            st.waterRun = 0; st.webRun = 0;
            st.airClean = false; st.phaseTicks = 0; st.voidTop = Double.NaN;
            st.glideTicks = 0; st.ladderRun = 0; st.airTop = Double.NaN;
            return out;
        }

        // Must stay first among the per-tick checks because bridging advances st.ticks. Every
        // tick-count window below (hurtAt, landAt, meleeAt, clutchAt, kbAt) counts only ticks that
        // get this far, so teleport and riding ticks never advance it.
        bridging(st, s, speed, dy, now, out);
        clutch(st, s, dy, now, out);
        // Records hurtAt for this tick, which air() and antiVoid() read further down. Keep it
        // ahead of them.
        noFall(st, s, dy, now, out);
        step(st, s, now, out);
        spider(st, s, dy, now, out);
        knockback(st, s, now, out);
        highJump(st, s, now, out);
        liquids(st, s, speed, dy, now, out);
        longJump(st, s, speed, now, out);
        phase(st, s, speed, now, out);
        antiVoid(st, s, dy, now, out);
        air(st, s, dy, now, out);

        // Omnisprint: sprinting on the ground while moving well off the look direction. Wall
        // contact and hurt ticks are excluded.
        if (s.sprinting && s.onGround && !s.againstWall && s.hurtTime == 0 && speed > 0.2 && !Double.isNaN(s.yaw)) {
            // Bearing of this tick's horizontal move, using the same convention as the look yaw: a
            // move along +z gives 0 and a move along -x gives 90.
            final double moveYaw = Math.toDegrees(Math.atan2(-(s.x - prevX), s.z - prevZ));
            // Wraps the yaw difference into 0..180 degrees whatever the sign or size of the
            // inputs. For example, a movement yaw of -170 and a look yaw of 170 give (-340 % 360 +
            // 540) % 360 - 180 = 20.
            final double off = Math.abs(((moveYaw - s.yaw) % 360.0 + 540.0) % 360.0 - 180.0);
            if (off > SPRINT_ANGLE) hit(st, s, Check.OMNISPRINT, now, out, off);
        }

        // A negative speed level counts as 0. For example, level 2 gives 0.19 * 1.4 = 0.266.
        final double limit = NOSLOW_SPEED * (1 + 0.2 * Math.max(0, s.speedLevel));
        // Item use must have lasted more than NOSLOW_GRACE_TICKS consecutive ticks, so from the
        // seventh on.
        if (s.usingItem && st.usingTicks > NOSLOW_GRACE_TICKS && s.onGround && s.hurtTime == 0 && speed > limit) {
            hit(st, s, Check.NOSLOW, now, out, speed);
        }

        // Speed: test mode only — ground speed past the Speed-boosted ceiling.
        if (testMode) {
            // For example, speed level 2 gives 0.36 * 1.4 = 0.504.
            final double speedLimit = SPEED_LIMIT * (1 + 0.2 * Math.max(0, s.speedLevel));
            // A hurt tick carries external velocity, so it is excluded.
            if (s.onGround && s.hurtTime == 0 && speed > speedLimit) hit(st, s, Check.SPEED, now, out, speed);

            // Fly: test mode only — a sustained airborne run that isn't descending.
            final boolean airborne = !s.onGround && !s.mayFly && s.hurtTime == 0 && !s.stuck && !s.ladder;
            if (airborne && dy >= -0.02) {
                if (st.hover == 0) { st.hoverStartY = s.y; st.hoverRose = false; } // run opens here
                if (dy > 0.02) st.hoverRose = true;
                st.hover++;
            } else st.hover = 0;
            // Equality fires once per run. The hover must have climbed at some point and still end
            // no more than 0.5 below where it started.
            if (st.hover == HOVER_TICKS && st.hoverRose && (s.y - st.hoverStartY) >= -0.5) hit(st, s, Check.FLY, now, out, st.hover); // climbed to a hover and held it
        }
        return out;
    }

    // Velocity: after a melee hit lands, measure horizontal movement over the next KB_TICKS
    // ticks. Wall contact, being stuck or riding voids the reading.
    private void knockback(State st, Sample s, long now, List<Flag> out) {
        // meleeHit stores the count of the last processed tick, so on the next accept the
        // difference is 1. A hurt tick at that point arms the measurement. The arming tick itself
        // is not measured.
        if (st.kbAt < 0 && st.ticks - st.meleeAt <= 1 && s.hurtTime > 0) {
            st.kbAt = st.ticks;
            st.kbX = s.x;
            st.kbZ = s.z;
            st.kbBlocked = s.againstWall || s.stuck || s.riding;
            return;
        }
        if (st.kbAt < 0) return;
        if (s.againstWall || s.stuck || s.riding) st.kbBlocked = true;
        // The reading is taken KB_TICKS ticks after arming, from the arming position. It is
        // dropped afterwards whether or not it flagged.
        if (st.ticks - st.kbAt < KB_TICKS) return;
        final double moved = Math.hypot(s.x - st.kbX, s.z - st.kbZ);
        if (!st.kbBlocked && moved < KB_MIN) hit(st, s, Check.VELOCITY, now, out, moved);
        st.kbAt = -1;
    }

    /** Called when [target] takes a melee hit — arms the knockback measurement. */
    public void meleeHit(UUID target) {
        final State st = players.get(target);
        // A target with no state yet is ignored.
        if (st != null) st.meleeAt = st.ticks;
    }

    private void bridging(State st, Sample s, double speed, double dy, long now, List<Flag> out) {
        st.ticks++;
        if (s.swingStarted) st.swingAt = st.ticks;
        // The swing must be within the last PLACE_TICKS ticks, this tick included. A NaN pitch
        // keeps this false.
        final boolean placing = s.holdingBlock && st.ticks - st.swingAt <= PLACE_TICKS && !Double.isNaN(s.pitch);
        final boolean clean = s.hurtTime == 0; // knockback moves the player, not bridging
        final double boost = 1 + 0.2 * Math.max(0, s.speedLevel);

        // Scaffold: placing while looking down and moving faster than bridging allows.
        if (placing && clean && s.pitch >= BRIDGE_PITCH) {
            // For example, at speed level 1 on the ground the limit is 0.3 * 1.2 = 0.36.
            final double limit = (s.onGround ? BRIDGE_GROUND : BRIDGE_AIR) * boost;
            if (speed > limit) hit(st, s, Check.SCAFFOLD, now, out, speed);
        }

        // Tower: placing straight down while near-stationary and climbing more than TOWER_CLIMB
        // over a full TOWER_WINDOW of ticks.
        if (placing && clean && s.pitch >= 70.0 && speed < TOWER_DRIFT && s.jumpLevel == 0) {
            st.towerYs.addLast(s.y);
            while (st.towerYs.size() > TOWER_WINDOW) st.towerYs.removeFirst();
            final double climb = s.y - st.towerYs.peekFirst();
            if (st.towerYs.size() == TOWER_WINDOW && climb > TOWER_CLIMB) {
                hit(st, s, Check.TOWER, now, out, climb);
                st.towerYs.clear(); // one flag per tower, not per tick above threshold
            }
        } else st.towerYs.clear();

        // Eagle: sneak lengths are recorded while bridging; a window made almost entirely of
        // one-tick taps flags. A press that follows a release within EAGLE_DOUBLE_GAP ticks marks
        // a double tap, which is not recorded and voids a pending one-tick tap.
        final boolean bridgingNow = s.holdingBlock && st.ticks - st.swingAt <= 6 && !Double.isNaN(s.pitch)
                && s.pitch >= EAGLE_PITCH && speed > 0.08;
        if (s.sneaking) {
            // A press that begins at most EAGLE_DOUBLE_GAP ticks after a release is a double tap
            // only if it follows a pending one-tick tap or another double. In that case the tap
            // just recorded is withdrawn. A quick re-press after a longer sneak is not treated
            // specially.
            if (st.sneakTicks == 0 && st.releasedTicks <= EAGLE_DOUBLE_GAP) {
                if (st.inDouble || st.pendingTap) {
                    if (st.pendingTap && !st.sneakLens.isEmpty()) st.sneakLens.removeLast();
                    st.pendingTap = false;
                    st.inDouble = true;
                }
            }
            st.sneakTicks++;
            st.releasedTicks = 0;
            return;
        }
        if (st.sneakTicks > 0) {
            final int len = st.sneakTicks;
            st.sneakTicks = 0;
            // Set to 1 on the release tick itself. The pending verdict therefore runs on the
            // second idle tick after it, when releasedTicks reaches 3.
            st.releasedTicks = 1;
            if (st.inDouble) { st.inDouble = false; return; } // the second press of a double tap is not recorded
            // bridgingNow is read on the release tick only, not while the key was held. Sneaks
            // released away from bridging are not recorded and leave pendingTap unchanged.
            if (bridgingNow) {
                st.sneakLens.addLast(len);
                while (st.sneakLens.size() > EAGLE_SAMPLES) st.sneakLens.removeFirst();
                st.pendingTap = (len == 1);
            }
            return;
        }
        st.releasedTicks++;
        if (st.pendingTap && st.releasedTicks > EAGLE_DOUBLE_GAP) { // the tap stands once no quick re-press followed
            st.pendingTap = false;
            int ones = 0;
            for (final int l : st.sneakLens) if (l == 1) ones++;
            final int nl = st.sneakLens.size();
            // Needs at least EAGLE_MIN_SAMPLES lengths. For example, 7 of 8 one-tick taps passes
            // (6.8 needed), and 17 of a full 20 passes. It is only evaluated when a one-tick tap
            // resolves.
            if (nl >= EAGLE_MIN_SAMPLES && ones >= EAGLE_RATIO * nl) {
                hit(st, s, Check.EAGLE, now, out, 1D);
            }
        }
    }

    private void step(State st, Sample s, long now, List<Flag> out) {
        st.stepYs.addLast(new double[]{s.y, s.onGround ? 1 : 0});
        while (st.stepYs.size() > 7) st.stepYs.removeFirst();
        if (st.stepYs.size() < 7 || s.jumpLevel > 0 || s.hurtTime > 0 || s.stuck || s.riding) return;
        // h[0] is the oldest of the 7 samples and h[6] is this tick. Samples are still added on
        // exempt ticks. For example, y 64,64,64,64,64.5,65,65 while grounded from h[3] on gives a
        // rise of 1.0 and flags.
        final double[][] h = st.stepYs.toArray(new double[0][]);
        boolean grounded = true;
        for (int i = 3; i < 7; i++) if (h[i][1] == 0) { grounded = false; break; } // on the ground for the whole rise
        final double before = Math.abs(h[3][0] - h[0][0]); // level ground before the rise
        final double rise = h[6][0] - h[3][0];             // gained over the last three ticks
        if (grounded && before < STEP_FLAT && rise >= STEP_RISE && rise < 2.5) {
            hit(st, s, Check.STEP, now, out, rise);
            st.stepYs.clear(); // one flag per climb, not per shifted sample
        }
    }

    // Fastladder: rising on a climbable faster than vanilla for LADDER_TICKS ticks in a row.
    // Glide: a steady slow descent while free in the air.
    // Airjump: rising AIRJUMP_RISE off the lowest point after dropping AIRJUMP_DROP from the top of
    // an airborne run, without touching the ground in between.
    private void air(State st, Sample s, double dy, long now, List<Flag> out) {
        // A hurt tick, or any of the 2 counted ticks after one, exempts these checks.
        final boolean hurt = s.hurtTime > 0 || st.ticks - st.hurtAt <= 2;
        if (s.ladder && !hurt && !s.riding && dy > LADDER_SPEED && dy < 1.0) {
            // Equality means each run flags at most once, however long it lasts.
            if (++st.ladderRun == LADDER_TICKS) hit(st, s, Check.FASTLADDER, now, out, dy);
        } else st.ladderRun = 0;
        final boolean free = !s.onGround && !s.stuck && !s.soft && !s.ladder && !s.riding && !s.mayFly && !hurt && !s.boosted;
        if (free && dy < -0.01 && dy > -GLIDE_FALL) {
            if (++st.glideTicks == GLIDE_TICKS) hit(st, s, Check.GLIDE, now, out, dy);
        } else st.glideTicks = 0;
        if (free && !s.overVoid && s.jumpLevel <= 0) {
            if (Double.isNaN(st.airTop)) { st.airTop = s.y; st.airLow = s.y; st.airJumped = false; }
            // While still climbing with less than AIRJUMP_DROP of descent, the run's top and floor
            // move up together. For example, a top of 70, a low of 69.4 and then 70.2 gives a rise
            // of 0.8 and flags once for the run.
            if (s.y > st.airTop && st.airTop - st.airLow < AIRJUMP_DROP) {
                st.airTop = s.y; st.airLow = s.y; // climb continuation, no real descent between
            }
            st.airLow = Math.min(st.airLow, s.y);
            if (!st.airJumped && st.airTop - st.airLow >= AIRJUMP_DROP && s.y - st.airLow >= AIRJUMP_RISE) {
                hit(st, s, Check.AIRJUMP, now, out, s.y - st.airLow);
                st.airJumped = true;
            }
        } else st.airTop = Double.NaN;
    }

    /** Antifireball: a player hit a fireball [angle] degrees off their look. Anything beyond
     *  FIREBALL_ANGLE counts. */
    public List<Flag> fireballHit(UUID who, String name, double angle, long now) {
        final List<Flag> out = new ArrayList<>(0);
        if (angle <= FIREBALL_ANGLE) return out;
        State st = players.get(who);
        if (st == null) { players.put(who, st = new State()); }
        // hit reads only the uuid and name of this sample. Angles at or below the limit return
        // without creating state.
        hit(st, new Sample(who, name, 0, 0, false, false, false, false, 0, 0, false), Check.ANTIFIREBALL, now, out, angle);
        return out;
    }

    // Longjump: judged on landing — both the total horizontal distance of the jump and its mean
    // per-tick speed must exceed the Speed-boosted limits. Ice, soft landings, being stuck, hurt or
    // boosted at takeoff, and any hurt/stuck/riding/flying/boosted tick in the air void the jump.
    private void longJump(State st, Sample s, double speed, long now, List<Flag> out) {
        if (s.onGround) {
            if (!st.lastGround && st.airClean && st.airTicks >= LONGJUMP_TICKS) {
                final double boost = 1 + 0.2 * Math.max(0, s.speedLevel);
                // The landing tick's own movement is not included. For example, at speed level 1
                // the jump needs more than 6.6 blocks in total and more than 0.6 per tick.
                final double avg = st.airDist / st.airTicks;
                if (st.airDist > LONGJUMP_DIST * boost && avg > LONGJUMP_AVG * boost) hit(st, s, Check.LONGJUMP, now, out, st.airDist);
            }
            st.lastGround = true;
            st.airTicks = 0; st.airDist = 0;
            // Cleanliness is decided on the last grounded tick before takeoff. airClean starts
            // false, so a jump that begins before any grounded tick is never judged.
            st.airClean = !s.ice && !s.soft && !s.stuck && s.hurtTime == 0 && !s.boosted;
        } else {
            st.lastGround = false;
            if (s.hurtTime > 0 || s.stuck || s.riding || s.mayFly || s.boosted) st.airClean = false;
            st.airTicks++;
            st.airDist += speed;
        }
    }

    // Phase: PHASE_TICKS consecutive ticks of movement inside solid blocks covering at least
    // PHASE_DIST. Hurt and riding ticks reset the run.
    private void phase(State st, Sample s, double speed, long now, List<Flag> out) {
        if (!s.inBlock || s.hurtTime > 0 || s.riding) { st.phaseTicks = 0; st.phaseDist = 0; return; }
        st.phaseTicks++;
        st.phaseDist += speed;
        // Judged only on the PHASE_TICKS-th tick of a run. Distance gathered after that does not
        // flag until the run resets.
        if (st.phaseTicks == PHASE_TICKS && st.phaseDist >= PHASE_DIST) hit(st, s, Check.PHASE, now, out, st.phaseDist);
    }

    // AntiVoid: while airborne over the void, falling VOID_FALL below the run's top and then rising
    // VOID_RISE off the lowest point. Being stuck, riding, flying or jump-boosted ends the run; a
    // hurt or boosted tick restarts it from the current height.
    private void antiVoid(State st, Sample s, double dy, long now, List<Flag> out) {
        if (!s.overVoid || s.onGround || s.stuck || s.riding || s.mayFly || s.jumpLevel > 0) {
            st.voidTop = Double.NaN; st.voidDone = false;
            return;
        }
        if (Double.isNaN(st.voidTop)) { st.voidTop = s.y; st.voidLow = s.y; st.voidDone = false; }
        // A restart keeps voidDone, so a run that already flagged stays latched.
        if (s.hurtTime > 0 || st.ticks - st.hurtAt <= 2 || s.boosted) {
            // An external launch starts a new run from the current height.
            st.voidTop = s.y; st.voidLow = s.y;
            return;
        }
        st.voidLow = Math.min(st.voidLow, s.y);
        // For example, a top of 80, a low of 76.5 (a fall of 3.5) and then 77.4 gives a rise of
        // 0.9 and flags.
        if (!st.voidDone && st.voidTop - st.voidLow >= VOID_FALL && (s.y - st.voidLow) >= VOID_RISE) {
            hit(st, s, Check.ANTIVOID, now, out, s.y - st.voidLow);
            st.voidDone = true;
        }
    }

    // HighJump: rising more than HIGHJUMP_RISE above the last ground level in one clean arc.
    // Being stuck, a soft surface, hurt, jump boost, riding, flying or an external boost voids the
    // arc. Flags once per arc.
    private void highJump(State st, Sample s, long now, List<Flag> out) {
        if (s.onGround) {
            st.jumpBase = s.y;
            // The arc inherits cleanliness from its takeoff tick. Once voided in the air, it stays
            // voided until the next ground tick.
            st.jumpClean = !s.stuck && !s.soft && s.hurtTime == 0 && !s.boosted;
            st.jumpDone = false;
            return;
        }
        if (s.hurtTime > 0 || s.stuck || s.soft || s.jumpLevel > 0 || s.riding || s.mayFly || s.boosted) st.jumpClean = false;
        if (!st.jumpClean || st.jumpDone || Double.isNaN(st.jumpBase)) return;
        final double rise = s.y - st.jumpBase;
        // Rises of 12 or more are not counted. jumpBase stays NaN until the first grounded tick.
        if (rise > HIGHJUMP_RISE && rise < 12) {
            hit(st, s, Check.HIGHJUMP, now, out, rise);
            st.jumpDone = true;
        }
    }

    // Jesus: JESUS_TICKS consecutive ticks moving fast and level on top of water.
    // NoWeb: WEB_TICKS consecutive ticks moving fast inside a cobweb.
    private void liquids(State st, Sample s, double speed, double dy, long now, List<Flag> out) {
        final boolean clean = s.hurtTime == 0 && !s.riding;
        if (clean && s.onWater && !s.inWeb && speed > JESUS_SPEED && Math.abs(dy) < 0.15) {
            if (++st.waterRun == JESUS_TICKS) hit(st, s, Check.JESUS, now, out, speed);
        } else st.waterRun = 0;
        if (clean && s.inWeb && speed > WEB_SPEED) {
            if (++st.webRun == WEB_TICKS) hit(st, s, Check.NOWEB, now, out, speed);
        } else st.webRun = 0;
    }

    // Spider: against a wall without descending for SPIDER_TICKS ticks and climbing at least
    // SPIDER_CLIMB. Recent block placing, being stuck, jump boost or riding resets the streak.
    private void spider(State st, Sample s, double dy, long now, List<Flag> out) {
        // Placing uses a wider 10-tick swing window here than in bridging.
        final boolean placing = s.holdingBlock && st.ticks - st.swingAt <= 10;
        if (!s.againstWall || s.stuck || s.jumpLevel > 0 || s.riding || placing || dy < -0.01) {
            st.climbTicks = 0;
            return;
        }
        // The climb is measured from the streak's first tick. The streak is judged every
        // SPIDER_TICKS ticks and then restarts.
        if (st.climbTicks == 0) st.climbStart = s.y;
        st.climbTicks++;
        if (st.climbTicks >= SPIDER_TICKS) {
            final double climb = s.y - st.climbStart;
            if (climb >= SPIDER_CLIMB) hit(st, s, Check.SPIDER, now, out, climb);
            st.climbTicks = 0;
        }
    }

    /** @param distance the breaker's distance to the bed at break time. */
    public List<Flag> bedBroken(UUID breaker, String name, double distance, long now) {
        final List<Flag> out = new ArrayList<>(0);
        // Only breaks beyond reach but no further than 40 blocks count.
        if (distance <= NUKER_REACH || distance > 40) return out;
        State st = players.get(breaker);
        if (st == null) { players.put(breaker, st = new State()); }
        // Counted range is (NUKER_REACH, 40].
        hit(st, new Sample(breaker, name, 0, 0, false, false, false, false, 0, 0, false), Check.BEDNUKER, now, out, distance);
        return out;
    }

    /** The player's attack hit [target]; [bearing] is the horizontal bearing of that hit in
     *  degrees. Two different targets hit within MULTI_MS more than MULTI_ANGLE apart count. */
    public List<Flag> multiHit(UUID attacker, String name, UUID target, double bearing, long now) {
        final List<Flag> out = new ArrayList<>(0);
        State st = players.get(attacker);
        if (st == null) { players.put(attacker, st = new State()); }
        // The first hit and repeat hits on the same target never count. The last target is updated
        // on every call.
        if (st.lastTarget != null && !st.lastTarget.equals(target) && now - st.lastHitAt <= MULTI_MS) {
            // Wraps into 0..180, so bearings of 170 and -170 are 20 apart.
            final double apart = Math.abs(((bearing - st.lastBearing) % 360.0 + 540.0) % 360.0 - 180.0);
            if (apart > MULTI_ANGLE) {
                hit(st, new Sample(attacker, name, 0, 0, false, false, false, false, 0, 0, false), Check.KILLAURA,
                        now, out, apart);
            }
        }
        st.lastTarget = target;
        st.lastBearing = bearing;
        st.lastHitAt = now;
        return out;
    }

    /** The player's attack resolved at [distance], [angle] degrees off their look. */
    public List<Flag> attack(UUID attacker, String name, double distance, double angle, long now) {
        final List<Flag> out = new ArrayList<>(0);
        State st = players.get(attacker);
        if (st == null) { players.put(attacker, st = new State()); }
        final Sample who = new Sample(attacker, name, 0, 0, false, false, false, false, 0, 0, false);
        // Both checks can score on the same attack.
        if (angle > AIM_ANGLE && distance <= 4.5) hit(st, who, Check.KILLAURA, now, out, angle);
        // Reach: test mode only.
        if (testMode && distance > REACH_LIMIT && distance < 8) hit(st, who, Check.REACH, now, out, distance);
        return out;
    }

    // NoFall: a descent is measured while falling and judged at the first tick that stops
    // descending. A fall of NOFALL_MIN (plus the jump level) with nothing softening it, and no
    // recent hurt, arms a landing; if no hurt tick follows within 3 ticks, it flags.
    private void noFall(State st, Sample s, double dy, long now, List<Flag> out) {
        if (s.hurtTime > 0) st.hurtAt = st.ticks;
        if (dy < -0.1) {
            if (!st.descending) {
                st.descending = true;
                // The descent top is the previous tick's height, the last one before the drop
                // began. dy between -0.1 and -0.02 neither starts nor ends a descent.
                st.descentTop = s.y - dy;
                st.softOnTheWay = false;
            }
            if (s.soft || s.stuck || s.boosted) st.softOnTheWay = true;
        } else if (st.descending && dy > -0.02) {
            st.descending = false;
            final double fall = st.descentTop - s.y;
            final boolean cleared = st.softOnTheWay || s.soft || s.stuck || s.boosted;
            // For example, a top of 70 and a landing at 64 is a fall of 6, enough at jump level 0.
            // Jump level 2 needs 7. A hurt tick on the landing tick itself sets hurtAt to now, so
            // it never arms.
            if (fall >= NOFALL_MIN + s.jumpLevel && !cleared && st.ticks - st.hurtAt > NOFALL_HIT_MASK) st.landAt = st.ticks;
        }
        if (st.landAt < 0) return;
        if (s.hurtTime > 0) { st.landAt = -1; return; } // fall damage arrived
        // Flags on the third tick after landing if no hurt tick arrived in between.
        if (st.ticks - st.landAt < NOFALL_FLASH_TICKS) return;
        hit(st, s, Check.NOFALL, now, out, 1);
        st.landAt = -1;
    }

    // Blink: after standing still for BLINK_STILL ticks, a sudden burst that covers 4–15 blocks
    // over the next few ticks, outside a recent pearl teleport.
    private void blink(State st, Sample s, double speed, double prevX, double prevZ, long now, List<Flag> out) {
        if (s.pearl) st.pearlAt = st.ticks;

        if (st.burstTicks >= 0) {
            st.burstTicks++;
            if (s.hurtTime > 0 || s.riding) { st.burstTicks = -1; return; } // knockback owns displacement
            // burstTicks starts at 1, so displacement is judged on the third tick after the burst
            // began. It is measured from the position before the burst tick.
            if (st.burstTicks < BLINK_TICKS) return;
            final double d = Math.hypot(s.x - st.burstX, s.z - st.burstZ);
            // A pearl within the last 60 counted ticks suppresses the flag. pearlAt starting at
            // -1000 means no suppression at first.
            if (d >= BLINK_MIN && d <= BLINK_MAX && st.ticks - st.pearlAt > 60) hit(st, s, Check.BLINK, now, out, d);
            st.burstTicks = -1;
            st.stillTicks = 0;
            return;
        }

        // Checked before the stillness update, so the fast tick itself does not reset stillTicks.
        if (speed > 0.6 && st.stillTicks >= BLINK_STILL && s.hurtTime == 0 && !s.riding) {
            st.burstTicks = 1;
            st.burstX = prevX; st.burstZ = prevZ;
            return;
        }
        if (speed < 0.01) st.stillTicks++; else st.stillTicks = 0;
    }

    private void clutch(State st, Sample s, double dy, long now, List<Flag> out) {
        if (s.onGround) st.groundY = s.y;
        // Falling at least 1.5 blocks below the last ground level.
        final boolean falling = !s.onGround && dy < -0.15 && !Double.isNaN(st.groundY) && (st.groundY - s.y) >= CLUTCH_FALL;
        // Positive means the view moved down since last tick. Either pitch being NaN gives 0.
        final double flick = !Double.isNaN(s.pitch) && !Double.isNaN(st.lastPitch) ? s.pitch - st.lastPitch : 0;
        // Autoclutch: a block taken in hand mid-fall, or the view snapping down since last tick.
        if (st.clutchAt < 0 && falling && ((s.holdingBlock && !st.lastHolding) || flick > 45)) st.clutchAt = st.ticks;

        if (st.clutchAt >= 0) {
            final boolean placed = s.swingStarted && s.holdingBlock && !Double.isNaN(s.pitch) && s.pitch >= 70;
            if (placed) {
                // The value is ticks from clutch start to placement. A placement on the start tick
                // gives 0.
                if (st.ticks - st.clutchAt <= CLUTCH_TICKS) hit(st, s, Check.AUTOCLUTCH, now, out, st.ticks - st.clutchAt);
                st.clutchAt = -1;
            } else if (st.ticks - st.clutchAt > CLUTCH_TICKS || s.onGround) st.clutchAt = -1;
        }
        st.lastPitch = s.pitch;
        st.lastHolding = s.holdingBlock;
    }

    private void hit(State st, Sample s, Check check, long now, List<Flag> out, double value) {
        // Experimental checks record nothing outside test mode.
        if (check.experimental && !testMode) return;
        List<Long> list = st.hits.get(check);
        if (list == null) { st.hits.put(check, list = new ArrayList<>()); }
        list.add(now);
        while (!list.isEmpty() && now - list.get(0) > check.windowMs) list.remove(0);
        // A player is flagged at most once per check until reset(). Later hits keep counting but
        // yield nothing.
        if (list.size() >= check.threshold && !Boolean.TRUE.equals(st.flagged.get(check))) {
            st.flagged.put(check, true);
            // hits is the count inside the window at the moment of flagging.
            out.add(new Flag(s.uuid, s.name, check, list.size(), value));
        }
    }

    /** The checks [uuid] has already been flagged for, in declaration order. */
    public List<Check> flags(UUID uuid) {
        final State st = players.get(uuid);
        final List<Check> out = new ArrayList<>();
        if (st != null) {
            // EnumMap iterates in declaration order. Only true is ever stored.
            for (Map.Entry<Check, Boolean> e : st.flagged.entrySet()) { if (e.getValue()) { out.add(e.getKey()); } }
        }
        return out;
    }

    /** Forgets every player's state. */
    public void reset() {
        players.clear();
    }
}
