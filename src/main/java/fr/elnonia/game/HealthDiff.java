package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.scoreboard.Score;
import net.minecraft.scoreboard.ScoreObjective;
import net.minecraft.scoreboard.Scoreboard;

/**
 * The small "+2.5 ❤" readout under the crosshair: our health minus the
 * opponent's, in hearts, fading in and out so it never just pops.
 *
 * <p>The opponent is the player we last swung at, or the nearby enemy who
 * just hurt us, held for a few seconds after the trade so the readout doesn't
 * vanish between swings.
 */
final class HealthDiff {

    /** How long a player we hit (or who hit us) stays the compared opponent
        after the trade - long enough to keep reading health you no longer strike. */
    private static final long FIGHT_MS = 4000L;

    private final LookoutConfig config;
    private final LookoutGame game;

    /** The opponent the readout compares against, with when we last touched them. */
    private EntityPlayer target;
    private long touchedAt;

    /** Edge/transition state the tick advances. */
    private boolean attackWas;
    private int hurtWas;

    /** Render-frame fade state + the last formatted reading, kept so it can fade
        out after the opponent is gone. */
    private float alpha;
    private long frameAt;
    private String shown = "";
    private int colour = 0xFFFFFF;

    HealthDiff(LookoutConfig config, LookoutGame game) {
        this.config = config;
        this.game = game;
    }

    /** Advances the opponent tracking - touch rules on clicks at enemies and
        hits felt, expiry on time / death / range / leaving the game. */
    void tick() {
        // Clears the opponent whenever the readout is off, the player or world is absent, or we
        // are out of a game, so draw() fades the last reading out.
        Minecraft mc = Minecraft.func_71410_x();
        if (!config.healthDiff || mc.field_71439_g == null || mc.field_71441_e == null
                || !game.inGameNow()) { target = null; return; }
        long now = System.currentTimeMillis();

        // A press only counts as an attack under the same condition draw() requires before it
        // shows the readout.
        boolean attack = mc.field_71474_y.field_74312_F.func_151470_d() && mc.field_71462_r == null;
        if (attack && mc.field_71476_x != null && mc.field_71476_x.field_72308_g instanceof EntityPlayer) {
            EntityPlayer hit = (EntityPlayer) mc.field_71476_x.field_72308_g;
            // A fresh click picks whoever is under the crosshair; holding the
            // button only refreshes the current opponent.
            if (!attackWas || hit == target) touch(hit, now);
        }
        attackWas = attack;

        // This counter is compared with last tick's value, so only a rise counts as a new hit and
        // a value held across ticks does not re-trigger.
        int hurt = mc.field_71439_g.field_70737_aN;
        if (hurt > hurtWas) {
            // We took a hit: the enemy right next to us is whoever swung -
            // but only adopt one within swing reach of our own position, and
            // only when there is no fresh opponent already.
            EntityPlayer attacker = nearestEnemy(mc, 4.5D);
            // An opponent touched within the last 1.5 s is kept, so a different nearby enemy only
            // takes over after that pause.
            if (attacker != null && (target == null || now - touchedAt > 1500L || attacker == target))
                touch(attacker, now);
        }
        hurtWas = hurt;

        // Expiry: 4 s without a touch, dead, no longer the world's entity for its id, more than 16
        // blocks away (256 is 16 squared), or no longer an enemy.
        if (target != null && (now - touchedAt > FIGHT_MS || target.field_70128_L
                || mc.field_71441_e.func_73045_a(target.func_145782_y()) != target
                || target.func_70068_e(mc.field_71439_g) > 256D || !enemy(target))) target = null;
    }

    private void touch(EntityPlayer p, long now) {
        // Ignoring non-enemies here means clicking a party member leaves the current opponent in
        // place.
        if (!enemy(p)) return;
        target = p;
        touchedAt = now;
    }

    /** Someone we're actually fighting: not us, not invisible, not
        spectating, not our party and not a lobby spectator. */
    private boolean enemy(EntityPlayer p) {
        Minecraft mc = Minecraft.func_71410_x();
        if (p == null || p == mc.field_71439_g || p.func_82150_aj() || p.func_175149_v()) return false;
        LobbyPlayer lp = game.findInLobby(p.func_70005_c_());
        return lp == null || (!lp.partyMember && !lp.spectator);
    }

    private EntityPlayer nearestEnemy(Minecraft mc, double reach) {
        EntityPlayer best = null;
        // Starting at reach squared admits only players within reach. With d <= bestD, a later
        // player at an equal distance replaces an earlier one. Null when nobody qualifies.
        double bestD = reach * reach;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            double d = p.func_70068_e(mc.field_71439_g);
            if (d <= bestD && enemy(p)) { best = p; bestD = d; }
        }
        return best;
    }

    /** The player's health from the scoreboard (below-name slot, then list
        slot) when it holds a plausible value, else the entity's own health. */
    private static float healthOf(EntityPlayer p) {
        Scoreboard sb = p.func_96123_co();
        for (int slot : new int[] {2, 0}) {
            ScoreObjective o = sb == null ? null : sb.func_96539_a(slot);
            if (o == null) continue;
            Score s = sb.func_96510_d(p.func_70005_c_()).get(o);
            // Scores of 0 or above 100 are skipped as implausible, and the next slot is tried.
            if (s != null && s.func_96652_c() > 0 && s.func_96652_c() <= 100) return s.func_96652_c();
        }
        return p.func_110143_aJ();
    }

    void draw(int sw, int sh) {
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.currentTimeMillis();
        // The first frame gets no step. Steps are capped at 0.1 s, so a stalled frame cannot jump
        // the fade.
        float dt = frameAt == 0 ? 0 : Math.min(0.1F, (now - frameAt) / 1000F);
        frameAt = now;

        boolean on = target != null && config.healthDiff
                && mc.field_71462_r == null && mc.field_71439_g != null;
        if (on) {
            // Both healths are rounded up, so a fraction of a point counts as a whole one.
            int mine = (int) Math.ceil(mc.field_71439_g.func_110143_aJ());
            int theirs = (int) Math.ceil(healthOf(target));
            int diff = mine - theirs;
            // The diff is in half-hearts. 5 gives "2.5", -4 gives "-2", and 0 gives "0" in white.
            String hearts = Math.abs(diff) % 2 == 0
                    ? String.valueOf(Math.abs(diff) / 2) : (Math.abs(diff) / 2) + ".5";
            shown = (diff > 0 ? "+" : diff < 0 ? "-" : "") + hearts;
            colour = diff > 0 ? 0x55FF55 : diff < 0 ? 0xFF5555 : 0xFFFFFF;
        }
        // 0.15s fade either way - short enough to never lag the fight.
        alpha += (on ? 1 : -1) * dt / 0.15F;
        alpha = Math.max(0F, Math.min(1F, alpha));
        // shown keeps the last reading so the text survives the fade-out. It stays empty until the
        // first reading.
        if (alpha <= 0.02F || shown.isEmpty()) return;

        FontRenderer font = mc.field_71466_p;
        String heart = "\u2764";
        // Coloured number, red heart.
        int w = font.func_78256_a(shown) + 1 + font.func_78256_a(heart);
        int x = (sw - w) / 2;
        int y = sh / 2 + 7;
        // Alpha goes into the top byte. At 0.5 that is 127 << 24.
        int a = Math.max(4, (int) (alpha * 255F)) << 24;
        GlStateManager.func_179147_l();
        font.func_175063_a(shown, x, y, a | colour);
        font.func_175063_a(heart, x + font.func_78256_a(shown) + 1, y, a | 0xFF5555);
        // Resets the colour to opaque white so drawing done after this is not tinted.
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    }
}
