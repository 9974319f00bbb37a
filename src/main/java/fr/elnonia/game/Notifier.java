/*
 * Routes player-facing messages by Kind to chat lines, a timed HUD toast stack, both, or neither,
 * according to per-kind targets read from the LookoutConfig passed to use. say is the main entry
 * point: it looks up the target, builds a chat component with optional click and hover actions,
 * and appends toasts to the shared TOASTS list under its lock. draw is meant to run once per
 * frame; it sweeps expired toasts, copies the survivors and paints them through drawToasts, which
 * also renders the drawDemo preview. Until use receives a config, every setting falls back to a
 * default: chat delivery, the full prefix, and 5-second toasts at 85% opacity and full scale.
 */
package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

/** Delivers player-facing messages to chat or the HUD toast stack. */
final class Notifier {

    // ---- Route ----
    enum Kind {
        /**
         * Each kind carries one formatting-code character, which colorOf turns into the RGB of the
         * accent bar beside its toast.
         */
        FLAG('6'), ALERT('c'), REPORT('a'), INFO('b');

        final char color;

        Kind(char color) {
            this.color = color;
        }
    }

    /**
     * Shared by all the static methods; while it is null every lookup uses a default, so calls
     * made before use still work.
     */
    private static LookoutConfig config;

    static void use(LookoutConfig cfg) {
        config = cfg;
    }

    static String prefix() {
        // Any style other than MINIMAL and COMPACT, including unknown strings, falls through to
        // the full accent prefix.
        String style = config == null ? "NORMAL" : config.notifyStyle;
        if ("MINIMAL".equals(style)) {
            return "§r";
        }
        if ("COMPACT".equals(style)) {
            return "§8[" + Accent.chat() + "L§8] §r";
        }
        return Accent.prefix();
    }

    // ---- Delivery ----
    private static String target(Kind kind) {
        // say compares the returned string against CHAT, TOAST and BOTH; any other value delivers
        // the message nowhere.
        if (config == null) {
            return "CHAT";
        }
        switch (kind) {
            case FLAG:
                return config.notifyFlags;
            case ALERT:
                return config.notifyAlerts;
            case REPORT:
                return config.notifyReports;
            default:
                return config.notifyInfo;
        }
    }

    /** A single line to chat, with optional click and hover actions. */
    static void chatLine(String text, boolean prefixed, String command, String hover) {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player there is nowhere to print, so the call silently does nothing; null text
        // is dropped the same way.
        if (mc.field_71439_g == null || text == null) {
            return;
        }
        // The style changes below apply to this one component, so the click and hover actions
        // cover the whole line.
        ChatComponentText line = new ChatComponentText(prefixed ? prefix() + text : text);
        if (command != null) {
            line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        }
        if (hover != null) {
            line.func_150256_b().func_150209_a(
                    new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText(hover)));
        }
        mc.field_71439_g.func_145747_a(line);
    }

    /** Replace a previously sent chat line in place, or send it anew if that fails. */
    static void replace(IChatComponent line, int id) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || line == null) {
            return;
        }
        try {
            // Sending with a line id makes chat drop the earlier line with that id before printing
            // this one; on any failure the line is sent normally, so it still appears but does not
            // replace the old one.
            mc.field_71456_v.func_146158_b().func_146234_a(line, id);
        } catch (Throwable t) {
            mc.field_71439_g.func_145747_a(line);
        }
    }

    /** A chat line that opens [url] when clicked. */
    static void chatLink(String text, String url, String hover) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || text == null || url == null) {
            return;
        }
        // Links always get the prefix, unlike chatLine, where the caller chooses.
        ChatComponentText line = new ChatComponentText(prefix() + text);
        line.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        if (hover != null) {
            line.func_150256_b().func_150209_a(
                    new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText(hover)));
        }
        mc.field_71439_g.func_145747_a(line);
    }

    /** Notify with no actions. */
    static void say(Kind kind, String text) {
        say(kind, text, null, null);
    }

    /**
     * Notify, with optional click + hover actions, to chat, toasts or both
     * depending on the configured target for {@code kind}.
     */
    static void say(Kind kind, String text, String command, String hover) {
        Minecraft mc = Minecraft.func_71410_x();
        // Empty text is rejected here as well, so a blank message reaches neither chat nor toasts.
        if (mc.field_71439_g == null || text == null || text.isEmpty()) {
            return;
        }
        String where = target(kind);

        // A continuation line carries its own marker and gets no prefix.
        boolean under = text.startsWith(GameAlert.INDENT);

        // With target BOTH, this block and the toast block below both run, so the same text goes
        // to chat and also becomes a toast.
        if ("CHAT".equals(where) || "BOTH".equals(where)) {
            ChatComponentText line =
                    new ChatComponentText(under ? text : prefix() + text);
            if (command != null) {
                line.func_150256_b().func_150241_a(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
            }
            if (hover != null) {
                line.func_150256_b().func_150209_a(
                        new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText(hover)));
            }
            mc.field_71439_g.func_145747_a(line);
        }

        if ("TOAST".equals(where) || "BOTH".equals(where)) {
            synchronized (TOASTS) {
                // Toasts keep the raw text, without the chat prefix and without the click and
                // hover actions.
                TOASTS.add(new Toast(kind, text));
                // The oldest toast sits at index 0, so when a fifth arrives the first one added is
                // evicted, keeping at most MAX_TOASTS.
                while (TOASTS.size() > MAX_TOASTS) {
                    TOASTS.remove(0);
                }
            }
        }
    }

    // ---- Toasts ----
    private static final int MAX_TOASTS = 4;

    /** One toast, timestamped when created. */
    private static final class Toast {
        final Kind kind;
        final String text;
        /**
         * Creation time in epoch milliseconds; the age, fade and expiry in draw and drawToasts are
         * all measured from it.
         */
        final long at;

        Toast(Kind kind, String text) {
            this(kind, text, System.currentTimeMillis());
        }

        /**
         * Lets drawDemo backdate its samples so they render already faded in.
         */
        Toast(Kind kind, String text, long at) {
            this.kind = kind;
            this.text = text;
            this.at = at;
        }
    }

    /**
     * Guarded by synchronizing on itself in say and draw; drawToasts only ever receives copies.
     */
    private static final List<Toast> TOASTS = new ArrayList<Toast>();

    /**
     * Unscaled width of one toast in pixels; text wraps 14 pixels narrower to leave room for the
     * accent bar and the padding.
     */
    private static final int TOAST_W = 200;

    /** Screen position for the stack: free, or top-right by default. */
    static int[] position(int screenW, int screenH) {
        // Example: a 480-wide screen at scale 100 gives w 200 and a default x of 480 - 200 - 6 =
        // 274. A set x is capped at screenW - w and a set y at screenH - 20, and both are then
        // floored at 0; the third element gives callers the scaled width.
        int w = Math.round(TOAST_W * scale());
        int x = config == null || config.toastX < 0 ? screenW - w - 6
                : Math.min(config.toastX, screenW - w);
        int y = config == null || config.toastY < 0 ? 6
                : Math.min(config.toastY, screenH - 20);
        return new int[]{Math.max(0, x), Math.max(0, y), w};
    }

    private static float scale() {
        // toastScale is a percentage, so a value of 150 draws the stack at 1.5x.
        return config == null ? 1f : config.toastScale / 100f;
    }

    /** Sweep expired toasts and draw the stack; called once per frame. */
    static void draw(int screenW, int screenH) {
        long now = System.currentTimeMillis();
        // The default life is 5 seconds, which is 5000 ms.
        long life = (config == null ? 5 : config.toastSeconds) * 1000L;

        List<Toast> live;
        synchronized (TOASTS) {
            Iterator<Toast> it = TOASTS.iterator();
            while (it.hasNext()) {
                // The extra 300 ms equals the fade-out window in drawToasts, so a toast is removed
                // only after it has fully faded.
                if (now - it.next().at > life + 300) {
                    it.remove();
                }
            }
            // The copy is taken inside the lock and painted outside it, so rendering never holds
            // the lock that say needs.
            live = new ArrayList<Toast>(TOASTS);
        }
        if (live.isEmpty()) {
            return;
        }
        int[] at = position(screenW, screenH);
        drawToasts(live, at[0], at[1], now, life);
    }

    /** Draws a sample stack at the configured position; returns x, y, width and height. */
    static int[] drawDemo(int screenW, int screenH) {
        int[] at = position(screenW, screenH);
        List<Toast> demo = new ArrayList<Toast>();
        // The samples are backdated one second, past the 150 ms fade-in and slide. Their life of a
        // quarter of Long.MAX_VALUE leaves room for life + 300 without overflow, so they never
        // fade out.
        long shown = System.currentTimeMillis() - 1000;
        if (GameFlagger.active()) {
            demo.add(new Toast(Kind.FLAG,
                    "§6⚑ §l" + I18n.t("flagger.flag") + " §r§fDemoKnight §7- Reach", shown));
        } else {
            demo.add(new Toast(Kind.INFO, I18n.t("link.verified"), shown));
        }
        demo.add(new Toast(Kind.REPORT,
                "§a" + I18n.t("notice.verified", "SampleFox_", "Scaffold", "Hypixel"), shown));
        // Nothing expires inside the preview.
        int h = drawToasts(demo, at[0], at[1], System.currentTimeMillis(), Long.MAX_VALUE >> 2);
        // Returns the screen rectangle the preview stack covers: the position from position() plus
        // the scaled height from drawToasts.
        return new int[]{at[0], at[1], at[2], h};
    }

    /** Paint [toasts] newest first from the top down; returns the stack height. */
    private static int drawToasts(List<Toast> toasts, int x, int y, long now, long life) {
        FontRenderer font = CleanFont.of("toasts");
        float s = scale();
        // Every style other than NORMAL, MINIMAL included, uses the tighter padding and spacing.
        boolean compact = config != null && !"NORMAL".equals(config.notifyStyle);
        int opacity = config == null ? 85 : config.toastOpacity;
        // The opacity percentage becomes the alpha byte: the default 85 gives 255 * 85 / 100 = 216
        // in integer math, over the fixed dark RGB 0x141418.
        int bg = (255 * opacity / 100) << 24 | 0x141418;

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        // Everything below is drawn in unscaled coordinates relative to the stack's corner; the
        // pop at the end restores the caller's matrix.
        GlStateManager.func_179152_a(s, s, 1f);

        int ty = 0;
        // Walking from the end of the list draws the newest toast at the top, because say appends
        // new toasts last.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            long age = now - t.at;
            // Fade in fast, hold, fade out slower.
            float alpha = Math.min(1f, Math.min(age / 150f, (life + 300 - age) / 300f));
            // Example with a life of 5000: an age of 75 gives alpha 0.5 while fading in, and an
            // age of 5150 gives 0.5 while fading out. A nearly invisible toast is skipped and
            // takes no vertical space.
            if (alpha <= 0.02f) {
                continue;
            }
            List<String> lines = font.func_78271_c(t.text, TOAST_W - 14);
            int pad = compact ? 3 : 5;
            // Example: two wrapped lines in normal style give 2 * 10 + 10 - 1 = 29 pixels.
            int h = lines.size() * 10 + pad * 2 - 1;

            // Slide in from the right edge.
            int slide = Math.round((1f - Math.min(1f, age / 150f)) * 12f);
            // The background alpha scales the configured opacity by the fade. The slide offset
            // above starts 12 pixels to the right and reaches 0 once the toast is 150 ms old.
            int bgAlpha = Math.round((bg >>> 24 & 0xff) * alpha);
            Draw.roundedRect(slide, ty, TOAST_W + slide, ty + h, 3, bgAlpha << 24 | (bg & 0xffffff));

            // Accent bar in the color of the toast's kind.
            Draw.roundedRect(slide, ty, slide + 2, ty + h, 1,
                    Math.round(255 * alpha) << 24 | (colorOf(t.kind.color) & 0xffffff));

            int ly = ty + pad;
            for (String line : lines) {
                // Text alpha follows the same fade over white, so the lines disappear together
                // with their box.
                font.func_175063_a(line, slide + 8, ly, Math.round(255 * alpha) << 24 | 0xffffff);
                ly += 10;
            }
            ty += h + (compact ? 2 : 4); // newest on top, older settling below
        }
        GlStateManager.func_179121_F();
        // The height includes the gap after the last toast and is converted back to screen pixels
        // by the scale.
        return Math.round(ty * s);
    }

    private static int colorOf(char code) {
        // Characters outside the 16 listed fall back to white; for example, ALERT's 'c' is index
        // 12, giving 0xff5555.
        int i = "0123456789abcdef".indexOf(code);
        int[] rgb = {0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa,
                0xffaa00, 0xaaaaaa, 0x555555, 0x5555ff, 0x55ff55, 0x55ffff,
                0xff5555, 0xff55ff, 0xffff55, 0xffffff};
        return i < 0 ? 0xffffff : rgb[i];
    }

    /** The same text with every color and formatting code removed. */
    static String plain(String s) {
        return ChatText.strip(s);
    }

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private Notifier() {
    }
}
