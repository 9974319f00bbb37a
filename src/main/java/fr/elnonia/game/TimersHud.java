package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * The Bed Wars countdowns: the nearby diamond and emerald generators' countdowns, read off
 * their named armor stands, optionally with the count of items lying under them, and the
 * next event timer from the sidebar.
 */
final class TimersHud {

    /** A generator countdown in seconds, as an armor stand's name shows it. */
    private static final Pattern SPAWNS =
            Pattern.compile("(?i)(\\d{1,3})\\s*(?:seconds?|secs?|s\\b|secondes?|segundos?|sekunden)");

    /** A sidebar row: a short name up to the clock, "Diamond III: 18:11". */
    private static final Pattern EVENT = Pattern.compile("^(.{3,24}?):?\\s+(?:in\\s+)?(\\d{1,2}):(\\d{2})$");

    /** Side padding, each side. */
    private static final int PAD = 4;
    /** Horizontal reach from the player to a generator counted as near. */
    private static final double NEAR = 4.0;
    /** Horizontal radius under a generator counted as its resources. */
    private static final double PILE = 2.5;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private List<String> lines = new ArrayList<>();
    private long builtAt;

    TimersHud(final LookoutConfig config, final LobbyReader lobby) {
        this.config = config;
        this.lobby = lobby;
    }

    /** The lines: one per generator countdown, then the event timer, each only when on. */
    List<String> lines() {
        final long now = System.currentTimeMillis();
        // Calls within 250 ms return the same cached list, so draw and preview do not rescan every
        // entity each frame.
        if (now - builtAt < 250L) return lines;
        builtAt = now;
        final List<String> out = new ArrayList<>();
        final Minecraft mc = Minecraft.func_71410_x();
        // When timers are off or there is no game, an empty list is cached too.
        if (!config.timers || mc.field_71441_e == null || mc.field_71439_g == null || !lobby.inBedwars()) {
            lines = out;
            return out;
        }
        // The generator labels and their countdowns, read off the armor stands near the
        // player. A countdown with no diamond or emerald label near enough above it is skipped.
        int diamondSeconds = -1;
        int emeraldSeconds = -1;
        Entity diamondCountdown = null;
        Entity emeraldCountdown = null;
        if (config.timerDiamond || config.timerEmerald) {
            final List<Entity> stands = new ArrayList<>();
            for (final Entity e : mc.field_71441_e.field_72996_f) {
                if (e instanceof EntityArmorStand && e.func_145818_k_()) stands.add(e);
            }
            for (final Entity e : stands) {
                if (!near(e, mc.field_71439_g)) continue;
                final Matcher m = SPAWNS.matcher(ChatText.strip(e.func_95999_t()));
                if (!m.find()) continue;
                // The pattern allows at most three digits, so parsing cannot overflow: 999 at
                // most.
                final int seconds = Integer.parseInt(m.group(1));
                final Entity label = labelNear(e, stands);
                // Both the countdown and its label must be near. A countdown whose label is out of
                // range is skipped.
                if (label == null || !near(label, mc.field_71439_g)) continue;
                final String kind = kindOf(label);
                if ("diamond".equals(kind) && (diamondSeconds < 0 || seconds < diamondSeconds)) {
                    diamondSeconds = seconds;
                    diamondCountdown = e;
                }
                if ("emerald".equals(kind) && (emeraldSeconds < 0 || seconds < emeraldSeconds)) {
                    emeraldSeconds = seconds;
                    emeraldCountdown = e;
                }
            }
        }
        if (config.timerDiamond && diamondSeconds >= 0) {
            out.add(genLine("§b", "timers.diamond", clock(diamondSeconds),
                    config.timerCount ? pile(diamondCountdown, Items.field_151045_i, "§b") : ""));
        }
        if (config.timerEmerald && emeraldSeconds >= 0) {
            out.add(genLine("§a", "timers.emerald", clock(emeraldSeconds),
                    config.timerCount ? pile(emeraldCountdown, Items.field_151166_bC, "§a") : ""));
        }
        // The event countdowns: the first wanted sidebar line, in its own words.
        for (final String line : lobby.sidebar()) {
            // "Diamond III: 18:11" gives "Diamond III", "18" and "11". Only the first wanted row
            // is shown, because of the break below.
            final Matcher m = EVENT.matcher(line.trim());
            if (!m.matches()) continue;
            final String what = m.group(1).trim();
            if (!wanted(what)) continue;
            out.add("§7" + what + " §e" + m.group(2) + ":" + m.group(3));
            break;
        }
        lines = out;
        return out;
    }

    /** The switch for one event, read off what the line calls itself. */
    private boolean wanted(final String what) {
        final String w = what.toLowerCase(Locale.ROOT);
        // The order of these checks matters: the first word found picks the switch. A row with
        // none of these words is never shown.
        if (w.contains("diamond")) return config.timerDiamondUp;
        if (w.contains("emerald")) return config.timerEmeraldUp;
        if (w.contains("bed")) return config.timerBedGone;
        if (w.contains("sudden") || w.contains("death")) return config.timerSudden;
        if (w.contains("border") || w.contains("end") || w.contains("over")) return config.timerBorder;
        return false;
    }

    private static boolean near(final Entity e, final Entity player) {
        final double dx = e.field_70165_t - player.field_70165_t;
        final double dz = e.field_70161_v - player.field_70161_v;
        final double dy = e.field_70163_u - player.field_70163_u;
        // Horizontally the reach is at most 4 blocks, compared squared (16). Vertically it runs
        // from 2 below the player to 6 above.
        return dx * dx + dz * dz <= NEAR * NEAR && dy >= -2 && dy <= 6;
    }

    /** The label standing over a countdown, across the same spawner. */
    private static Entity labelNear(final Entity countdown, final List<Entity> stands) {
        for (final Entity e : stands) {
            // A label may sit within 0.6 on x and z and 1.6 above or below. The first stand whose
            // name gives a kind wins, and that could be the countdown itself.
            if (Math.abs(e.field_70165_t - countdown.field_70165_t) > 0.6) continue;
            if (Math.abs(e.field_70161_v - countdown.field_70161_v) > 0.6) continue;
            if (Math.abs(e.field_70163_u - countdown.field_70163_u) > 1.6) continue;
            if (kindOf(e) != null) return e;
        }
        return null;
    }

    /** "diamond"/"emerald" from the generator label's name, in several languages. */
    private static String kindOf(final Entity label) {
        final String n = ChatText.strip(label.func_95999_t()).toLowerCase(Locale.ROOT);
        if (n.contains("diamond") || n.contains("diamant") || n.contains("diamante")) return "diamond";
        if (n.contains("emerald") || n.contains("emeraude") || n.contains("esmeralda") || n.contains("smaragd")) {
            return "emerald";
        }
        return null;
    }

    /** How many of the item are lying under the countdown, as a suffix, or "" for none. */
    private static String pile(final Entity countdown, final Item item, final String color) {
        if (countdown == null) return "";
        int count = 0;
        for (final Entity e : Minecraft.func_71410_x().field_71441_e.field_72996_f) {
            if (!(e instanceof EntityItem)) continue;
            final double dx = e.field_70165_t - countdown.field_70165_t;
            final double dz = e.field_70161_v - countdown.field_70161_v;
            final double dy = countdown.field_70163_u - e.field_70163_u;
            // Items count from the countdown's height down to 6 blocks below it, within 2.5 blocks
            // across.
            if (dx * dx + dz * dz > PILE * PILE || dy < 0 || dy > 6) continue;
            final ItemStack stack = ((EntityItem) e).func_92059_d();
            // This sums stack sizes, not entities: two stacks of 3 show "x6".
            if (stack != null && stack.func_77973_b() == item) count += stack.field_77994_a;
        }
        return count > 0 ? " §7x" + color + count : "";
    }

    /** What the generator search sees around the player: label, distance, near or not. */
    List<String> debugLines() {
        final List<String> out = new ArrayList<>();
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) return out;
        final List<Entity> stands = new ArrayList<>();
        for (final Entity e : mc.field_71441_e.field_72996_f) {
            if (e instanceof EntityArmorStand && e.func_145818_k_()) stands.add(e);
        }
        for (final Entity e : stands) {
            final String text = ChatText.strip(e.func_95999_t());
            if (!SPAWNS.matcher(text).find()) continue;
            final Entity label = labelNear(e, stands);
            final double dx = e.field_70165_t - mc.field_71439_g.field_70165_t;
            final double dz = e.field_70161_v - mc.field_71439_g.field_70161_v;
            out.add(String.format(Locale.ROOT, "§7gen §f%s§7 \"%s\" %.1f blocks across, %.1f up, near: §f%s",
                    label == null ? "?" : kindOf(label), text, Math.sqrt(dx * dx + dz * dz),
                    e.field_70163_u - mc.field_71439_g.field_70163_u, near(e, mc.field_71439_g)));
            // At most 8 generators are listed.
            if (out.size() >= 8) break;
        }
        if (out.isEmpty()) out.add("§7gen: no generator countdown loaded");
        return out;
    }

    private String genLine(final String color, final String nameKey, final String time, final String count) {
        return color + "◆ " + (config.timerNames ? "§f" + I18n.t(nameKey) + " " : "")
                + color + time + count;
    }

    /** "17s" under a minute, "1:05" from a minute on. */
    private static String clock(final int seconds) {
        // clock(59) gives "59s" and clock(65) gives "1:05".
        return seconds >= 60 ? (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60) : seconds + "s";
    }

    /** Draws the lines on the HUD when that is where they are placed. */
    void draw(final int screenW, final int screenH) {
        // Only the "HUD" placement draws here.
        if (!"HUD".equals(config.timersPlace)) return;
        final List<String> l = lines();
        if (l.isEmpty()) return;
        final int[] at = position(screenW, screenH, l);
        drawAt(at[0], at[1], l);
    }

    /** Draws the countdowns in the configure preview; returns the box for the drag handle. */
    int[] drawDemo(final int screenW, final int screenH) {
        final List<String> l = demoLines();
        final int[] at = position(screenW, screenH, l);
        drawAt(at[0], at[1], l);
        return new int[] {at[0], at[1], width(l), height(l)};
    }

    /** Sample lines for every enabled timer. */
    List<String> demoLines() {
        final List<String> l = new ArrayList<>();
        if (config.timerDiamond) l.add(genLine("§b", "timers.diamond", "23s", config.timerCount ? " §7x§b2" : ""));
        if (config.timerEmerald) l.add(genLine("§a", "timers.emerald", "0:41", config.timerCount ? " §7x§a4" : ""));
        if (config.timerDiamondUp) l.add("§7Diamond II §e4:12");
        if (config.timerEmeraldUp) l.add("§7Emerald II §e6:30");
        if (config.timerBedGone) l.add("§7Bed Gone §e12:30");
        if (config.timerSudden) l.add("§7Sudden Death §e18:00");
        if (config.timerBorder) l.add("§7Border §e24:00");
        // A placeholder keeps the preview box, and its drag handle, from being empty.
        if (l.isEmpty()) l.add("§8-");
        return l;
    }

    /** The top-left of the block: the saved spot kept on screen, or the left edge, vertically centered. */
    int[] position(final int screenW, final int screenH, final List<String> l) {
        final int w = width(l);
        final int h = height(l);
        // A negative saved spot means none was saved. A saved spot is pulled back so the right and
        // bottom edges stay on screen, then floored at 0 when the block is larger than the screen.
        final int x = config.timersX < 0 ? PAD + 2 : Math.min(config.timersX, screenW - w);
        final int y = config.timersY < 0 ? screenH / 2 - h / 2 : Math.min(config.timersY, screenH - h);
        return new int[] {Math.max(0, x), Math.max(0, y)};
    }

    int width(final List<String> l) {
        final FontRenderer font = CleanFont.of("timers");
        int w = 0;
        for (final String s : l) w = Math.max(w, font.func_78256_a(s));
        // This is in screen pixels after scaling: text 80 wide plus 8 padding gives 88, or 132 at
        // 150%.
        return Math.round((w + PAD * 2) * config.timersScale / 100f);
    }

    int height(final List<String> l) {
        // Each line takes 10 pixels, less 2 at the end: 3 lines give 30 + 8 - 2 = 36 at 100%.
        return Math.round((l.size() * 10 + PAD * 2 - 2) * config.timersScale / 100f);
    }

    private void drawAt(final int x, final int y, final List<String> l) {
        final FontRenderer font = CleanFont.of("timers");
        final float s = config.timersScale / 100f;
        int w = 0;
        for (final String line : l) w = Math.max(w, font.func_78256_a(line));
        // Push and pop bracket the translate and scale so they do not carry over to later HUD
        // drawing.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(s, s, 1);
        // These sizes are unscaled, because the matrix applies the scale. They must match width()
        // and height() before scaling, or the drag box drifts from the panel.
        Draw.panel(w + PAD * 2, l.size() * 10 + PAD * 2 - 2, 3, 0x141418, config.timersOpacity);
        for (int i = 0; i < l.size(); i++) {
            font.func_175063_a(Draw.panelText(l.get(i)), PAD, PAD + i * 10, 0xFFFFFFFF);
        }
        GlStateManager.func_179121_F();
    }
}
