/*
 * Builds and runs the report form for one named player. The constructor gathers what the form
 * needs from LookoutGame: pre-ticked cheats, a prefilled note, flag evidence, the shared replay,
 * the ranked game and the server's own report command. The drawing method lays the panel out top
 * to bottom on every frame. It rebuilds the click zones and their actions as it draws, so the
 * mouse handler only hit-tests what was last drawn. The drawn height is written back to h and
 * passed through layout(), so the panel refits itself after a frame whose content grew or shrank.
 * send() hands the form to LookoutGame and closes the screen from the answer callback.
 */
package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.CheatHints;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.TextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

/**
 * Screen for reporting a player.
 */
final class ReportScreen extends GuiScreen {

    /**
     * Panel width in unscaled units; text and fields use W - 24, leaving a 12-unit margin on each
     * side.
     */
    private static final int W = 290;
    /**
     * Height of every chip and button row.
     */
    private static final int CHIP_H = 16;
    /**
     * Space between chips in the cheat grid.
     */
    private static final int GAP = 4;

    /** Cheat checkboxes, in display order (slug -> label). */
    static final Map<String, String> CHEATS = new LinkedHashMap<>();
    static {
        // Keys are the slugs stored in picked and sent with the report; insertion order is grid
        // order, so these 19 entries fill 5 rows of 4, with 3 in the last row.
        CHEATS.put("killaura", "KillAura");
        CHEATS.put("reach", "Reach");
        CHEATS.put("velocity", "Anti-KB");
        CHEATS.put("scaffold", "Scaffold");
        CHEATS.put("speed", "Speed / Fly");
        CHEATS.put("autoblock", "AutoBlock");
        CHEATS.put("noslow", "NoSlow");
        CHEATS.put("omnisprint", "OmniSprint");
        CHEATS.put("autoclutch", "AutoClutch");
        CHEATS.put("autoclicker", "AutoClicker");
        CHEATS.put("aimassist", "Aim Assist");
        CHEATS.put("blink", "Blink / Lag");
        CHEATS.put("nofall", "NoFall");
        CHEATS.put("fastplace", "FastPlace");
        CHEATS.put("bednuker", "Bed Nuker");
        CHEATS.put("esp", "ESP");
        CHEATS.put("antivoid", "Anti-Void");
        CHEATS.put("antifireball", "Anti-Fireball");
        CHEATS.put("other", "Other");
    }

    private final LookoutGame game;
    private final String name;
    /**
     * Ticked slugs in click order; never duplicated, because toggling removes before adding and
     * the constructor checks contains first.
     */
    private final List<String> picked = new ArrayList<>();
    /**
     * Shared replay attached to the report; once set to null by its [x], the typed replay field
     * becomes the proof.
     */
    private String replay;
    /**
     * Null when no ranked game is chosen; the constructor turns an empty id into null.
     */
    private String gameId;
    private GuiTextField link;
    private TextArea note;
    /**
     * The drawing code calls isEmpty on this, and an empty value hides the evidence section.
     */
    private final String evidence;
    /**
     * Set only when a cheat was given and the player has flagged checks.
     */
    private String prefill;
    private boolean sendEvidence = true;
    /**
     * When true, the form is replaced by a message and a Cancel button.
     */
    private final boolean self;
    private GuiTextField replayField;
    /**
     * True when the current mode is ranked or a game id was given; it hides the typed replay
     * field.
     */
    private final boolean ranked;
    /**
     * Checkbox state; starts ticked whenever the server offers a report command.
     */
    private boolean serverReport;
    private final String serverCommand;
    /**
     * True from send() until the answer arrives; it greys out Send and drops its click zone.
     */
    private boolean sending;

    // -- scaled layout state, recomputed by layout()
    private int px, py, h = 280;
    /**
     * Scale factor, at most 1; vw and vh are the screen size in scaled units.
     */
    private float k = 1f;
    private int vw, vh;
    /**
     * Parallel to actions: entry i of one belongs to entry i of the other. Both are cleared and
     * refilled every frame.
     */
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    /**
     * Without a cheat, nothing is pre-ticked and no note is prefilled.
     */
    ReportScreen(LookoutGame game, String name, String gameId) {
        this(game, name, gameId, null);
    }

    /**
     * A report opened for a given cheat: that cheat and the cheats of the
     * player's flagged checks are pre-ticked, and the note is prefilled with
     * the flagged checks.
     */
    ReportScreen(LookoutGame game, String name, String gameId, String cheat) {
        this.game = game;
        // An unknown slug is not ticked, but it still triggers the flagged-check prefill below.
        if (cheat != null && CHEATS.containsKey(cheat)) picked.add(cheat);
        if (cheat != null) {
            StringBuilder shorts = new StringBuilder();
            for (String check : game.flaggedChecks(name)) {
                // Each check maps to a cheat slug, ticked only if CHEATS knows it; every check
                // still joins the short list.
                String id = GameFlagger.cheatOf(check);
                if (CHEATS.containsKey(id) && !picked.contains(id)) picked.add(id);
                // Separators go only between names, so checks A and B give "shortA, shortB".
                shorts.append(shorts.length() == 0 ? "" : ", ").append(I18n.t("flagger.short." + check));
            }
            if (shorts.length() > 0) {
                // Number of recent flags remembered for this name; it is mentioned in the note
                // only when above 1.
                int week = GameFlagger.memory().count(name, System.currentTimeMillis());
                String where = game.playingModeName();
                prefill = I18n.t("report.prefill", shorts.toString())
                        + (week > 1 ? " " + I18n.t("flagger.week", week) + "." : "")
                        + (where != null ? " " + where + "." : "");
            }
        }
        this.evidence = game.flagEvidence(name);
        this.self = name.equalsIgnoreCase(game.selfName());
        this.name = name;
        this.replay = game.lastReplayShare();
        this.gameId = gameId != null && !gameId.isEmpty() ? gameId : null;
        // A given game id counts as ranked even when the current mode is not.
        this.ranked = game.playingMode() == GameMode.RANKED
                || this.gameId != null;
        this.serverCommand = game.serverReportCommand(name);
        this.serverReport = serverCommand != null;
    }

    @Override
    public void func_73866_w_() {
        // Key repeat is enabled while the screen is open and disabled again when it closes.
        Keyboard.enableRepeatEvents(true);
        // The widgets are null only on the first init; a later init, such as after a resize, keeps
        // typed text and only redoes the layout.
        if (link == null) {
            note = new TextArea(500).placeholder(I18n.t("report.note_hint"));
            // Trailing space lets typing continue straight after the prefill.
            if (prefill != null) note.setText(prefill + " ");
            note.focus(true);
            link = new GuiTextField(1, CleanFont.get(), 0, 0, W - 24, 14);
            link.func_146203_f(200);
            replayField = new GuiTextField(3, CleanFont.get(), 0, 0, W - 24, 14);
            replayField.func_146203_f(160);
        }
        layout();
    }

    /** Scale the panel down to fit the screen and centre it. */
    private void layout() {
        // On a 250x200 screen: (250-8)/290 = 0.834 and (200-8)/280 = 0.686, so k = 0.686, vw =
        // 364, vh = 291, px = 37, py = max(4, 5) = 5.
        k = Math.min(1f, Math.min((field_146294_l - 8f) / W, (field_146295_m - 8f) / h));
        vw = (int) (field_146294_l / k);
        vh = (int) (field_146295_m / k);
        px = (vw - W) / 2;
        py = Math.max(4, (vh - h) / 2);
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** A clickable zone (scaled units) and what it does. */
    private void area(int x, int y, int w, int hh, Runnable action) {
        // The click handler runs the first matching zone, so zones added earlier win where zones
        // overlap.
        areas.add(new int[] {x, y, w, hh});
        actions.add(action);
    }

    @Override
    public void func_73863_a(int realMouseX, int realMouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m,
                DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);
        // Converted to scaled units to match every coordinate drawn after the scale push.
        int mouseX = (int) (realMouseX / k);
        int mouseY = (int) (realMouseY / k);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(k, k, 1f);
        // Cleared each frame so zones follow the current layout.
        areas.clear();
        actions.clear();

        int top = py;
        Draw.roundedRect(px, top, px + W, top + h, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, top, px + W, top + 3, 2, Draw.ACCENT);

        int x0 = px + 12;
        int y = top + 12;
        Heads.draw(game.skinOfName(name), x0, y - 2, 12);
        String title = CleanFont.get().func_78269_a(I18n.t("report.title", name), W - 40);
        CleanFont.get().func_175063_a(title, x0 + 16, y, 0xFFFFFFFF);
        y += 16;

        if (self) {
            /* Reporting yourself: say so instead of offering the form.
               Only Cancel remains. */
            y = wrapped("\u00a7c" + I18n.t("report.self"), x0, y, W - 24) + 8;
            String close = I18n.t("report.cancel");
            int cw = CleanFont.get().func_78256_a(close) + 16;
            int cx = px + W - 12 - cw;
            Draw.roundedRect(cx, y, cx + cw, y + CHIP_H, 3, 0xFF1E1E23);
            CleanFont.get().func_175065_a(close, cx + 8, y + 4, 0xFFE4E4E7, false);
            area(cx, y, cw, CHIP_H, () -> field_146297_k.func_147108_a(null));
            y += CHIP_H + 10;
            GlStateManager.func_179121_F();
            // The matrix is popped before layout() so the new scale applies from the next frame.
            if (y - top != h) { h = y - top; layout(); }
            super.func_73863_a(realMouseX, realMouseY, partialTicks);
            return;
        }

        y = label(I18n.t("report.note"), x0, y);
        // Repositioned every frame because px can change after a resize.
        note.x = x0; note.y = y; note.w = W - 24;
        note.draw(CleanFont.get());
        // The note grows with its text, pushing everything below it down.
        y += note.height(CleanFont.get()) + 4;

        /* --- Cheat checkboxes (a grid); chips suggested by the note's text
               are outlined. --- */
        List<String> suggested = CheatHints.suggest(note.text());
        y = label(I18n.t("report.what"), x0, y);
        int cols = 4;
        // (290 - 24 - 12) / 4 = 63 units per column.
        int colW = (W - 24 - GAP * (cols - 1)) / cols;
        int i = 0;
        for (Map.Entry<String, String> cheat : CHEATS.entrySet()) {
            // For i = 5: column 1, row 1, so cx = x0 + 67 and cy = y + 20.
            int cx = x0 + (i % cols) * (colW + GAP);
            int cy = y + (i / cols) * (CHIP_H + GAP);
            boolean on = picked.contains(cheat.getKey());
            // Only unticked suggestions get the accent outline.
            boolean hint = !on && suggested.contains(cheat.getKey());
            boolean hover = Draw.inside(mouseX, mouseY, cx, cy, colW, CHIP_H);
            if (hint) Draw.roundedRect(cx - 1, cy - 1, cx + colW + 1, cy + CHIP_H + 1, 4, Draw.ACCENT);
            Draw.roundedRect(cx, cy, cx + colW, cy + CHIP_H, 3,
                    on ? Draw.ACCENT : (hover ? 0xFF26262C : 0xFF1E1E23));
            String label = cheat.getKey().equals("other")
                    ? I18n.t("report.other") : cheat.getValue();
            Draw.fitted(CleanFont.get(), label, cx + 2, cy + 4, colW - 4,
                    on ? Draw.ACCENT_INK : 0xFFE4E4E7, false, true);
            area(cx, cy, colW, CHIP_H, () -> {
                // remove returns false when the slug was absent, so a click on an unticked chip
                // adds it.
                if (!picked.remove(cheat.getKey())) picked.add(cheat.getKey());
            });
            i++;
        }
        // Rounds the row count up: (19 + 3) / 4 = 5 rows, 100 units.
        y += ((CHEATS.size() + cols - 1) / cols) * (CHIP_H + GAP);
        boolean hintsLeft = false;
        // The suggestion hint is shown only while some suggested cheat is still unticked.
        for (String s : suggested) if (!picked.contains(s)) hintsLeft = true;
        if (hintsLeft) y = wrapped("\u00a77" + I18n.t("report.suggested"), x0, y, W - 24);
        y += 4;

        /* --- Proof: the attached replay or a typed one, and ranked games. --- */
        y = label(I18n.t("report.proof"), x0, y);
        if (replay != null) {
            String remove = "\u00a77[x]";
            int removeW = CleanFont.get().func_78256_a(remove);
            // Truncated so the text and the [x] fit on one line.
            String shown = "\u00a7a\u2714 \u00a7f" + CleanFont.get().func_78269_a(replay, W - 24 - removeW - 20);
            CleanFont.get().func_175065_a(shown, x0, y, 0xFFFFFFFF, false);
            int rx = px + W - 12 - removeW;
            CleanFont.get().func_175065_a(remove, rx, y, 0xFFFFFFFF, false);
            // Clearing the replay shows, on the next frame, either the ranked hint or the typed
            // field.
            area(rx, y - 2, removeW, 12, () -> replay = null);
            y += 12;
        } else if (ranked) {
            y = wrapped("\u00a77" + I18n.t("report.replay_hint"), x0, y, W - 24) + 2;
        } else {
            /* Not a ranked game: the replay has to be pasted by hand. */
            y = wrapped("\u00a77" + I18n.t("report.hypixel_replay"), x0, y, W - 24) + 1;
            // The replay field is drawn only in this branch; the click handler checks the same
            // condition before passing clicks to it.
            replayField.field_146209_f = x0;
            replayField.field_146210_g = y;
            replayField.func_146194_f();
            y += 20;
        }

        /* Ranked games played with this player; clicking one selects or
           clears it as the reported game. */
        List<RbwStats.Game> games = new ArrayList<>(game.rankedGamesWith(name));
        boolean listed = false;
        for (RbwStats.Game g : games) listed |= g.gameId.equals(gameId);
        // A game id not among the listed games gets a placeholder row at the top; its map is null
        // and its time 0, so both show as empty.
        if (gameId != null && !listed) {
            RbwStats.Game given = new RbwStats.Game();
            given.gameId = gameId;
            games.add(0, given);
        }
        for (RbwStats.Game g : games) {
            boolean on = g.gameId.equals(gameId);
            boolean hover = Draw.inside(mouseX, mouseY, x0, y, W - 24, 14);
            Draw.roundedRect(x0, y, x0 + W - 24, y + 14, 3,
                    on ? Draw.ACCENT : (hover ? 0xFF26262C : 0xFF1E1E23));
            String text = g.gameId + "  \u00a77" + (g.map == null ? "" : g.map) + "  " + ago(g.at);
            // The selected row drops the grey formatting so the whole row uses the accent ink.
            text = CleanFont.get().func_78269_a(on ? text.replace("\u00a77", "") : text, W - 36);
            CleanFont.get().func_175065_a(text, x0 + 6, y + 3, on ? Draw.ACCENT_INK : 0xFFE4E4E7, false);
            // Clicking the selected game clears the choice; clicking another selects it.
            area(x0, y, W - 24, 14, () -> gameId = g.gameId.equals(gameId) ? null : g.gameId);
            y += 16;
        }

        /* Evidence: what the automatic flag observed, sent with the report.
           Opt-out: one click removes it. */
        if (!evidence.isEmpty()) {
            String box = (sendEvidence ? "\u00a7a\u2611 " : "\u00a77\u2610 ") + "\u00a7f" + I18n.t("report.evidence");
            int by = y;
            y = wrapped(box, x0, y, W - 24);
            y = wrapped("\u00a78" + evidence, x0 + 10, y, W - 34) + 4;
            // One zone covers both the checkbox line and the evidence text beneath it.
            area(x0, by - 1, W - 24, y - by, () -> sendEvidence = !sendEvidence);
        }
        y += 4;

        /* --- Optional video link. --- */
        y = label(I18n.t("report.video"), x0, y);
        link.field_146209_f = x0;
        link.field_146210_g = y;
        link.func_146194_f();
        y += 20;

        /* Optionally also report to the server: its report command opens
           after sending. */
        if (serverCommand != null) {
            String box = (serverReport ? "\u00a7a\u2611 " : "\u00a77\u2610 ") + "\u00a7f"
                    + I18n.t("report.server_too", serverCommand);
            List<String> lines = CleanFont.get().func_78271_c(box, W - 24);
            // Ten units per wrapped line, so the zone spans every line of the checkbox text.
            int bh = lines.size() * 10;
            for (String line : lines) {
                CleanFont.get().func_175065_a(line, x0, y, 0xFFFFFFFF, false);
                y += 10;
            }
            area(x0, y - bh - 1, W - 24, bh + 2, () -> serverReport = !serverReport);
            y += 6;
        }

        // Send needs at least one ticked cheat; without one, no click zone is added for it.
        boolean ready = !picked.isEmpty() && !sending;
        /* Send + Cancel, right-aligned. The hint sits below whenever the row
           is too narrow to fit it beside both buttons. */
        String send = sending ? I18n.t("report.sending") : I18n.t("report.send");
        int sw = CleanFont.get().func_78256_a(send) + 16;
        int sx = px + W - 12 - sw;
        Draw.roundedRect(sx, y, sx + sw, y + CHIP_H, 3, ready ? Draw.ACCENT : 0xFF1E1E23);
        CleanFont.get().func_175065_a(send, sx + 8, y + 4, ready ? Draw.ACCENT_INK : 0xFF8A8A93, false);
        if (ready) area(sx, y, sw, CHIP_H, this::send);

        String cancel = I18n.t("report.cancel");
        int cw = CleanFont.get().func_78256_a(cancel) + 16;
        // Cancel sits 6 units left of Send.
        int cx = sx - 6 - cw;
        Draw.roundedRect(cx, y, cx + cw, y + CHIP_H, 3,
                Draw.inside(mouseX, mouseY, cx, y, cw, CHIP_H) ? 0xFF26262C : 0xFF1E1E23);
        CleanFont.get().func_175065_a(cancel, cx + 8, y + 4, 0xFFE4E4E7, false);
        area(cx, y, cw, CHIP_H, () -> field_146297_k.func_147108_a(null));
        int bottom = y + CHIP_H;

        if (picked.isEmpty()) {
            // Width left between the margin and Cancel; under 60 units, the hint moves 20 units
            // below the buttons at full width.
            int room = cx - 6 - x0;
            boolean below = room < 60;
            int ly = below ? y + 20 : y + 4;
            for (String line : CleanFont.get().func_78271_c("\u00a77" + I18n.t("report.pick_one"),
                    below ? W - 24 : room)) {
                CleanFont.get().func_175065_a(line, x0, ly, 0xFFFFFFFF, false);
                ly += 10;
            }
            bottom = Math.max(bottom, ly);
        }

        y = bottom + 10;
        GlStateManager.func_179121_F();
        // Total drawn height; a change refits the panel for the next frame.
        int needed = y - top;
        if (needed != h) { h = needed; layout(); }
        super.func_73863_a(realMouseX, realMouseY, partialTicks);
    }

    /** Draw a word-wrapped gray label and return the y below it. */
    private int label(String text, int x, int y) {
        return wrapped("\u00a77" + text, x, y, W - 24) + 1;
    }

    /** Draw a word-wrapped (possibly coloured) line and return the y below it. */
    private int wrapped(String text, int x, int y, int width) {
        // Each wrapped line advances y by 10.
        for (String line : CleanFont.get().func_78271_c(text, width)) {
            CleanFont.get().func_175065_a(line, x, y, 0xFFFFFFFF, false);
            y += 10;
        }
        return y;
    }

    /** Demo hook: fill the note and leave it unfocused. */
    void demoNote(String s) {
        if (note != null) note.setText(s);
        if (note != null) note.focus(false);
    }

    /** How long ago, as a compact "2h" / "3d" figure. */
    private static String ago(long at) {
        // A time of zero or less is treated as unknown.
        if (at <= 0) return "";
        // 45 minutes gives "45m", 150 gives "2h", 2879 gives "47h" and 2880 gives "2d"; a time in
        // the future is clamped to 0 minutes.
        long minutes = Math.max(0, (System.currentTimeMillis() - at) / 60_000L);
        if (minutes < 60) return minutes + "m";
        if (minutes < 60 * 48) return (minutes / 60) + "h";
        return (minutes / 1440) + "d";
    }

    private void send() {
        // Set before the call so Send is disabled until the callback clears it.
        sending = true;
        /* Without an attached replay, the typed replay field is the proof. */
        String proof = replay != null ? replay : replayField.func_146179_b().trim();
        // Captured now, so a later change to the checkbox does not affect this send.
        boolean alsoServer = serverReport && serverCommand != null;
        // picked is copied so a toggle made while waiting does not change the submitted list.
        game.sendReport(name, new ArrayList<>(picked), proof, gameId,
                link.func_146179_b().trim(), note.text().trim(),
                sendEvidence ? evidence : "",
                status -> field_146297_k.func_152344_a(() -> {
                    // Cleared before anything else so a bad_note answer leaves Send usable again.
                    sending = false;
                    game.reportAnswer(name, status);
                    /* Keep the panel open when the server refused the note, so
                       the words can be trimmed and resent. */
                    if ("bad_note".equals(status)) return;
                    // The screen closes before the server's report command is opened.
                    field_146297_k.func_147108_a(null);
                    if (alsoServer) game.openServerReport(serverCommand);
                }));
    }

    @Override
    protected void func_73864_a(int realMouseX, int realMouseY, int button) throws IOException {
        int mouseX = (int) (realMouseX / k);
        int mouseY = (int) (realMouseY / k);
        // Text fields see the click with any button and before any zone; only the zone loop below
        // is limited to button 0.
        link.func_146192_a(mouseX, mouseY, button);
        note.click(mouseX, mouseY);
        // Same condition under which the replay field is drawn.
        if (!ranked && replay == null) replayField.func_146192_a(mouseX, mouseY, button);
        if (button != 0) return;
        for (int i = 0; i < areas.size(); i++) {
            int[] a = areas.get(i);
            if (Draw.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                actions.get(i).run();
                return;
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Keys go to the video link, then the note, then the replay field; the first one that
        // consumes the key stops the chain, otherwise the screen's default handling runs.
        if (link.func_146206_l() && link.func_146201_a(typedChar, keyCode)) return;
        if (note.focused() && note.typed(typedChar, keyCode)) return;
        if (replayField.func_146206_l() && replayField.func_146201_a(typedChar, keyCode)) return;
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public void func_73876_c() {
        // Advances both text fields each tick; the note area is not ticked here.
        link.func_146178_a();
        replayField.func_146178_a();
    }
}
