/*
 * Shows a popup card for one player name, re-laying out the head, title, subtitle, stats, tags and
 * a wrapping row of action buttons on each draw. The constructor resolves the name against the
 * lobby, then either reuses a known result or starts a name lookup whose callback sets the state
 * on the client thread. Drawing records the tab, replay-row and button rectangles in card
 * coordinates, and the click handler tests against them, so clicks act on what the last draw
 * showed. The card height is measured while drawing, and when it changes the scale and position
 * are recomputed for the next draw.
 */
package fr.elnonia.game;

import fr.elnonia.core.format.ProfileCard;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

/**
 * Player card: head, rank, stats (ranked or Hypixel), tags and the
 * mark-as buttons.
 */
final class ProfileCardScreen extends GuiScreen {

    /** Card width is fixed; only the height follows the content. */
    private static final int CARD_WIDTH = 250;
    /**
     * Used both for drawing each button and for its click test, so the two always agree.
     */
    private static final int BUTTON_H = 16;

    /**
     * LOADING lasts until the lookup callback runs; NICKED and HIDDEN are set at once in load and
     * also hide ranked stats and the pin button.
     */
    private enum State { LOADING, OK, NICKED, UNKNOWN, NEVER, FAILED, HIDDEN }

    private final LookoutGame game;
    private final String name;
    private final LobbyPlayer inLobby;
    private final GuiScreen parent;

    /**
     * Replaced only by load or by the lookup callback.
     */
    private State state = State.LOADING;
    private BedwarsStats stats;

    private final long openedAt = System.currentTimeMillis();
    private int panelX, panelY;
    /**
     * Starts as a guess; each draw measures the real height and refits when it differs, so the
     * first frame may use this value.
     */
    private int cardHeight = 150;

    ProfileCardScreen(LookoutGame game, String name) {
        // With no return screen, close and Esc pass null as the next screen.
        this(game, name, null, false);
    }

    /** {@code returnTo} is where "close"/Esc send you back to; {@code forceRanked} always shows the ranked tabs. */
    ProfileCardScreen(LookoutGame game, String name, GuiScreen returnTo, boolean forceRanked) {
        this.game = game;
        this.parent = returnTo;
        // Assigned before load runs, because load can call show synchronously.
        this.ranked = forceRanked || game.playingMode() == GameMode.RANKED || DevCapture.rankedCard;
        this.rankedTab = ranked; // open where you are
        this.inLobby = game.findInLobby(name);
        // Prefer the name as the lobby knows it
        this.name = inLobby != null ? inLobby.name : name;
        // Must run last, after name and inLobby are set, since both drive the state load picks.
        load();
    }

    private final boolean ranked;
    private boolean rankedTab;
    private final int[][] tabRects = new int[2][];

    private void load() {
        // Checked first so a hidden name never triggers a lookup or shows lobby data.
        if (game.streamerHides(name)) { state = State.HIDDEN; return; }
        if (inLobby != null && game.isNicked(inLobby)) { state = State.NICKED; return; }

        // Reuse the result the lobby already has, if any.
        PlayerResult known = inLobby == null ? null : game.knownResult(inLobby);
        // A result that is not ok is ignored here and the name is looked up again.
        if (known != null && known.isOk()) { show(known); return; }

        // Otherwise look the name up; the result is applied on the client thread.
        game.lookupName(name, (n, uuid, r, exists) -> Minecraft.func_71410_x().func_152344_a(() -> {
            // The branches are tried in order: an ok result is shown; no result, no UUID and no
            // existence flag means UNKNOWN; a not-found result means NEVER; anything else,
            // including a failed result, is FAILED.
            if (r != null && r.isOk()) show(r);
            else if (!exists && uuid == null && r == null) state = State.UNKNOWN;
            else if (r != null && r.isNotFound()) state = State.NEVER;
            else state = State.FAILED;
        }));
    }

    private void show(PlayerResult r) {
        stats = r.stats;
        state = State.OK;
    }

    /**
     * Scales down only, never up. Example: a 200 by 150 screen with a 150-high card gives
     * min(192/250, 142/150) = 0.768. The card space is then (int)(200/0.768) = 260 wide, so panelX
     * = (260 - 250)/2 = 5, and panelY = max(4, (195 - 150)/2) = 22.
     */
    @Override
    public void func_73866_w_() {
        // Shrink the card when the screen is too small for it.
        float fit = Math.min(1f, Math.min((field_146294_l - 8) / (float) CARD_WIDTH,
                (field_146295_m - 8) / (float) cardHeight));
        scale = fit;
        // panelX and panelY are in scaled card space, not screen pixels; every later rectangle
        // uses that space.
        panelX = ((int) (field_146294_l / fit) - CARD_WIDTH) / 2;
        panelY = Math.max(4, ((int) (field_146295_m / fit) - cardHeight) / 2);
    }

    /**
     * Set by func_73866_w_ and reused to divide the raw mouse position in drawing and clicking.
     */
    private float scale = 1f;

    @Override
    public void func_73863_a(int realMouseX, int realMouseY, float partialTicks) {
        // Dimmed but readable
        func_73734_a(0, 0, field_146294_l, field_146295_m,
                DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);

        // Dividing by scale puts the mouse into card space. The opening scale-in is left out, so
        // hit areas match the full-size layout even while the card grows.
        int mouseX = (int) (realMouseX / scale), mouseY = (int) (realMouseY / scale);

        // The card opens with a 160 ms 5% scale-in.
        float open = Math.min(1f, (System.currentTimeMillis() - openedAt) / 160f);
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(scale, scale, 1f);
        // Ease-out from 0.95 to 1. Halfway through, open = 0.5 gives 1 - 0.25 = 0.75, so s = 0.95
        // + 0.0375 = 0.9875.
        float s = 0.95f + 0.05f * (1f - (1f - open) * (1f - open)); // ease-out
        // Translating to the card centre, scaling, then translating back makes the scale-in grow
        // from the middle instead of the corner.
        GlStateManager.func_179109_b(panelX + CARD_WIDTH / 2f, panelY + cardHeight / 2f, 0);
        GlStateManager.func_179152_a(s, s, 1f);
        GlStateManager.func_179109_b(-(panelX + CARD_WIDTH / 2f), -(panelY + cardHeight / 2f), 0);

        int x0 = panelX, y0 = panelY;
        Draw.roundedRect(x0, y0, x0 + CARD_WIDTH, y0 + cardHeight, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(x0, y0, x0 + CARD_WIDTH, y0 + 3, 2, Draw.ACCENT);

        drawHead(x0 + 12, y0 + 12);

        // Ranked tab: the lobby prefix; Hypixel tab: the Hypixel rank.
        String rank;
        if (ranked && rankedTab)
            rank = inLobby != null && inLobby.prefix != null ? inLobby.prefix.trim() : "";
        else rank = stats == null ? "" : StatColors.rank(stats.rank);
        String title = (rank.isEmpty() ? "§f" : rank + " §f") + name;
        // The title starts 46 in and keeps 12 of right padding, which leaves CARD_WIDTH - 58 = 192
        // for the text.
        title = CleanFont.get().func_78269_a(title, CARD_WIDTH - 58);
        CleanFont.get().func_175063_a(title, x0 + 46, y0 + 14, 0xFFFFFFFF);

        CleanFont.get().func_175065_a(subtitle(), x0 + 46, y0 + 27, 0xFF8A8A93, false);

        int y = y0 + 48;

        // The two tabs: ranked and Hypixel.
        if (ranked) {
            String[] labels = {I18n.t("card.tab_ranked"), I18n.t("card.tab_hypixel")};
            int tx = x0 + 12;
            for (int t = 0; t < 2; t++) {
                int tw = CleanFont.get().func_78256_a(labels[t]) + 14;
                // Tab 0 is the ranked tab, so it is lit exactly when rankedTab is true and tab 1
                // is lit otherwise.
                boolean on = (t == 0) == rankedTab;
                Draw.roundedRect(tx, y - 2, tx + tw, y + 12, 3,
                        on ? Draw.ACCENT : (Draw.inside(mouseX, mouseY, tx, y - 2, tw, 14) ? 0xFF26262C : 0xFF1E1E23));
                CleanFont.get().func_175065_a(labels[t], tx + 7, y + 1, on ? Draw.ACCENT_INK : 0xFFE4E4E7, false);
                // Stored for the click handler; the rectangle is the same one drawn and tested for
                // hover.
                tabRects[t] = new int[]{tx, y - 2, tw, 14};
                tx += tw + 4;
            }
            y += 18;
        }

        if (ranked && rankedTab && game.rankedSoon()) {
            CleanFont.get().func_175065_a("§e" + I18n.t("ranked.soon"), x0 + 12, y, 0xFFE4E4E7, false);
            y += 16;
        } else if (ranked && rankedTab) {
            // Nicked or hidden players get no ranked lookup, so the next branch shows the nicked
            // or hidden message instead.
            fr.elnonia.core.stats.RbwStats r = state == State.NICKED || state == State.HIDDEN ? null : game.rbwOf(name);
            fr.elnonia.core.lobby.RbwRepository.State rs = state == State.NICKED || state == State.HIDDEN ? null : game.rbwStateOf(name);
            if (r == null && rs == fr.elnonia.core.lobby.RbwRepository.State.LOADING) {
                // Spinning logo while the ranked stats load
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(x0 + 19, y + 6, 0);
                // One full turn every 1200 ms, taken from the wall clock so the spin needs no
                // stored state.
                GlStateManager.func_179114_b((System.currentTimeMillis() % 1200L) / 1200f * 360f, 0, 0, 1);
                fr.elnonia.game.gui.Logo.drawMark(-7, -7, 1);
                GlStateManager.func_179121_F();
                CleanFont.get().func_175065_a("§7" + fr.elnonia.core.i18n.I18n.t("card.loading"), x0 + 32, y + 2, 0xFFE4E4E7, false);
                y += 18;
            } else if (r == null) {
                CleanFont.get().func_175065_a("§7" + I18n.t(state == State.NICKED ? "cmd.sc_nicked" : state == State.HIDDEN ? "card.hidden" : "card.rbw_never", name), x0 + 12, y, 0xFFE4E4E7, false);
                y += 16;
            } else {
                // With no losses the ratio is the win count, so 5 wins and 0 losses show 5.00; 12
                // wins and 4 losses give 3.00.
                double wlr = r.losses == 0 ? r.wins : r.wins / (double) r.losses;
                String[][] rows = {
                    {I18n.t("column.RBW_RANK"), "§" + fr.elnonia.core.stats.RbwStats.colorOf(r.rank) + r.rank},
                    {"ELO", r.cell()},
                    {I18n.t("column.RBW_WLR"), "§" + StatColors.wlr(wlr)
                            + String.format(java.util.Locale.ROOT, "%.2f", wlr)},
                    {I18n.t("column_label.RBW_WINS").replaceFirst("^[^:]*: ", ""), "§f" + r.wins},
                    {I18n.t("card.losses"), "§f" + r.losses},
                    {"MVPs", "§e" + r.mvps},
                    {I18n.t("card.position"), r.position == null ? "§7-" : "§f#" + r.position},
                    {I18n.t("card.streak"), "§f" + r.streak},
                    // Peak ELO, coloured by the rank it reached
                    {I18n.t("card.peak"), "§" + fr.elnonia.core.stats.RbwStats.colorOf(fr.elnonia.core.stats.RbwStats.rankOf(r.peakElo)) + r.peakElo},
                    {I18n.t("card.week"), (r.weekElo >= 0 ? "§a+" : "§c") + r.weekElo},
                };
                // Two columns of 113 fill the 226 inner width. Even rows go left and odd rows go
                // right, and each value ends 8 before its column edge.
                int colW = 113;
                for (int i = 0; i < rows.length; i++) {
                    int cx = x0 + 12 + (i % 2) * colW, cy = y + (i / 2) * 12;
                    CleanFont.get().func_175065_a(rows[i][0], cx, cy, 0xFF8A8A93, false);
                    CleanFont.get().func_175065_a(rows[i][1], cx + colW - 8 - CleanFont.get().func_78256_a(rows[i][1]), cy, 0xFFFFFFFF, false);
                }
                // (n + 1) / 2 rounds up, so ten rows take 5 lines, 5 * 12 + 4 = 64 pixels.
                y += ((rows.length + 1) / 2) * 12 + 4;
                y = drawGames(r, y, mouseX, mouseY);
            }
        } else if (state == State.OK) {
            // Two columns of Hypixel stats
            List<ProfileCard.Row> rows = ProfileCard.rows(stats);
            int colW = 113;
            for (int i = 0; i < rows.size(); i++) {
                int cx = x0 + 12 + (i % 2) * colW, cy = y + (i / 2) * 12;
                CleanFont.get().func_175065_a(rows.get(i).label, cx, cy, 0xFF8A8A93, false);
                String v = rows.get(i).value;
                CleanFont.get().func_175065_a(v, cx + colW - 8 - CleanFont.get().func_78256_a(v), cy, 0xFFFFFFFF, false);
            }
            y += ((rows.size() + 1) / 2) * 12 + 6;
        } else {
            // The message is wrapped to the inner width, CARD_WIDTH - 24, at 10 pixels a line.
            for (String line : CleanFont.get().func_78271_c(message(), CARD_WIDTH - 24)) {
                CleanFont.get().func_175065_a(line, x0 + 12, y, 0xFFE4E4E7, false);
                y += 10;
            }
            y += 6;
        }

        // Tags: a verified cheat comes first.
        List<String> tags = tags();
        // tags() returns a new list each call, so adding the placeholder changes nothing it holds.
        if (tags.isEmpty()) tags.add("§7" + I18n.t("card.no_tags"));
        for (String tag : tags) {
            CleanFont.get().func_175065_a(tag, x0 + 12, y, 0xFFFFFFFF, false);
            y += 11;
        }
        y += 6;

        // Mark-as buttons
        CleanFont.get().func_175065_a(I18n.t("card.mark_as"), x0 + 12, y, 0xFF8A8A93, false);
        y += 11;
        // Rebuilt on each draw, because the set of keys depends on the tag, pin, state and self
        // name at that moment.
        buttons.clear();
        buttonKeys.clear();
        PersonalTags.Tag mine = game.personalTagOf(name, inLobby);
        List<String> keys = new java.util.ArrayList<>(java.util.Arrays.asList(
                "card.tag_sniper", "card.tag_friend"));
        if (mine != null) keys.add("card.untag");
        // No pin for nicked players
        if (state != State.NICKED) keys.add(game.isPinned(name) ? "card.unpin" : "card.pin");
        if (!name.equalsIgnoreCase(game.selfName())) keys.add("card.report");
        keys.add("card.close");
        int bx = x0 + 12, by = y;
        for (String key : keys) {
            String label = I18n.t(key);
            // Room for the pin mark, or the text runs under it
            boolean pin = key.equals("card.pin") || key.equals("card.unpin");
            int bw = CleanFont.get().func_78256_a(label) + 12 + (pin ? 9 : 0);
            // The row wraps once a button would pass the right padding, moving down 20, which is
            // BUTTON_H plus a 4 gap.
            if (bx + bw > x0 + CARD_WIDTH - 12) { bx = x0 + 12; by += 20; }
            boolean hover = Draw.inside(mouseX, mouseY, bx, by, bw, BUTTON_H);
            boolean primary = key.equals("card.close");
            // For example, a personal tag of kind SNIPER matches the key card.tag_sniper, which
            // gets the accent bar.
            boolean current = mine != null && key.equals("card.tag_" + mine.kind.name().toLowerCase(java.util.Locale.ROOT));
            Draw.roundedRect(bx, by, bx + bw, by + BUTTON_H, 3,
                    primary ? Draw.ACCENT : (hover ? 0xFF26262C : 0xFF1E1E23));
            // A bottom bar marks the standing tag
            if (current) Draw.roundedRect(bx, by + BUTTON_H - 2, bx + bw, by + BUTTON_H, 1, Draw.ACCENT);
            if (pin) drawPin(bx + 5, by + 3, key.equals("card.unpin"));
            CleanFont.get().func_175065_a(label, bx + 6 + (pin ? 9 : 0), by + 4, primary ? Draw.ACCENT_INK : 0xFFE4E4E7, false);
            // Kept at the same index as its key in buttonKeys; the click test uses only the first
            // three values with BUTTON_H.
            buttons.add(new int[]{bx, by, bw, keys.size()});
            buttonKeys.add(key);
            bx += bw + 4;
        }

        // Grow to the content and refit the card to the screen.
        int needed = (by + BUTTON_H + 10) - y0; // +10 bottom padding
        if (needed != cardHeight) {
            cardHeight = needed;
            // Recomputes scale and position for the new height; the change appears on the next
            // draw.
            func_73866_w_();
        }
        // Pairs with the push made before the card scale, so later drawing is not scaled.
        GlStateManager.func_179121_F();
        super.func_73863_a(realMouseX, realMouseY, partialTicks);
    }

    /**
     * Parallel lists holding a replay row's rectangle and game id at the same index. They are
     * cleared only by drawGames, so they keep the last ranked layout after switching to the
     * Hypixel tab.
     */
    private final java.util.List<int[]> gameRows = new java.util.ArrayList<>();
    private final java.util.List<String> gameIds = new java.util.ArrayList<>();

    /** Recent ranked games, one clickable row each. */
    private int drawGames(fr.elnonia.core.stats.RbwStats r, int y, int mouseX, int mouseY) {
        gameRows.clear();
        gameIds.clear();
        // Returns y + 2 with and without games, so the spacing below stays the same.
        if (r.recentGames == null || r.recentGames.isEmpty()) return y + 2;
        CleanFont.get().func_175065_a(I18n.t("card.last_games"), panelX + 12, y, 0xFF8A8A93, false);
        y += 11;
        int rowW = CARD_WIDTH - 24;
        for (fr.elnonia.core.stats.RbwStats.Game g : r.recentGames) {
            boolean hover = Draw.inside(mouseX, mouseY, panelX + 12, y, rowW, 25);
            Draw.roundedRect(panelX + 12, y, panelX + 12 + rowW, y + 25, 3, hover ? 0xFF26262C : 0xFF1E1E23);

            // Cut to the width left after the right-hand text and 14 of gaps, so the map name
            // never runs into the ELO change.
            String left = (g.won ? "§a✔ " : "§c✘ ") + "§f" + g.gameId + " §7" + (g.map == null ? "" : g.map);
            String right = (g.eloDiff >= 0 ? "§a+" : "§c") + g.eloDiff
                    + (g.mvp ? " §6MVP" : "") + " §8" + ago(g.at);
            int rightW = CleanFont.get().func_78256_a(right);
            CleanFont.get().func_175065_a(
                    CleanFont.get().func_78269_a(left, rowW - rightW - 14), panelX + 16, y + 3, 0xFFFFFFFF, false);
            CleanFont.get().func_175065_a(right, panelX + 12 + rowW - 4 - rightW, y + 3, 0xFFFFFFFF, false);

            // Heads: your side, "vs", theirs
            int hx = heads(g.teammates, panelX + 16, y + 14);
            // hx is the x after the last teammate head, so "vs" follows the team whatever its
            // size.
            CleanFont.get().func_175065_a("§8vs", hx + 2, y + 14, 0xFFFFFFFF, false);
            heads(g.opponents, hx + 4 + CleanFont.get().func_78256_a("vs") + 2, y + 14);

            gameRows.add(new int[]{panelX + 12, y, rowW, 25});
            gameIds.add(g.gameId);
            // Rows are 25 high with a 2-pixel gap, matching the rectangle stored for clicks.
            y += 27;
        }
        return y + 2;
    }

    private int heads(java.util.List<String> names, int x, int y) {
        // With no names nothing is drawn and the start x comes back, so "vs" sits right after the
        // start.
        if (names == null) return x;
        for (String n : names) {
            Heads.draw(game.skinOfName(n), x, y, 8);
            x += 10;
        }
        return x;
    }

    private static String ago(long at) {
        // A time of zero or below gives an empty label.
        if (at <= 0) return "";
        // A time in the future is clamped to 0 and shows "0m". Example: 90 minutes gives "1h", and
        // 2880 minutes (48 hours) gives "2d".
        long m = Math.max(0, (System.currentTimeMillis() - at) / 60_000);
        if (m < 60) return m + "m";
        if (m < 60 * 48) return (m / 60) + "h";
        return (m / 1440) + "d";
    }

    private static void drawPin(int x, int y, boolean crossed) {
        // A little map pin, drawn
        Draw.roundedRect(x + 1, y, x + 6, y + 5, 2, 0xFFE5484D);
        Draw.roundedRect(x + 2, y + 1, x + 3, y + 2, 0, 0xFFFF9A9E);
        func_73734_a(x + 3, y + 5, x + 4, y + 10, 0xFFB8B8C0);
        // When crossed, eight one-pixel steps draw a diagonal line over the pin.
        if (crossed) for (int i = 0; i < 8; i++) func_73734_a(x + i, y + 1 + i, x + i + 1, y + 2 + i, 0xFFE4E4E7);
    }

    /**
     * Parallel lists filled while drawing and read by the click handler at the same index.
     */
    private final java.util.List<int[]> buttons = new java.util.ArrayList<>();
    private final java.util.List<String> buttonKeys = new java.util.ArrayList<>();

    private String subtitle() {
        if (ranked && rankedTab) {
            fr.elnonia.core.stats.RbwStats r = state == State.NICKED || state == State.HIDDEN ? null : game.rbwOf(name);
            String lobby = inLobby != null ? " §8· §7" + I18n.t("card.in_lobby") : "";
            // With no ranked stats only the in-lobby note remains, with its leading separator
            // removed.
            return r == null ? lobby.replace(" §8· ", "")
                    : "§" + fr.elnonia.core.stats.RbwStats.colorOf(r.rank) + r.rank + " §7" + r.elo + " ELO" + lobby;
        }
        // The threat line needs Hypixel stats, so any other state shows only the in-lobby note or
        // nothing.
        if (state != State.OK) return inLobby != null ? I18n.t("card.in_lobby") : "";
        ThreatLevel level = game.threatOf(stats, inLobby);
        String lobby = inLobby != null ? " §8· §7" + I18n.t("card.in_lobby") : "";
        return "§" + level.colorCode + I18n.t("threat.line", I18n.t("threat." + level.name())) + lobby;
    }

    private String message() {
        switch (state) {
            case LOADING: return "§7" + I18n.t("cmd.sc_looking", name);
            case NICKED: return "§c" + I18n.t("cmd.sc_nicked", name);
            case UNKNOWN: return "§7" + I18n.t("cmd.sc_unknown", name);
            case NEVER: return "§7" + I18n.t("cmd.sc_never", name);
            case HIDDEN: return "§7" + I18n.t("card.hidden");
            // FAILED falls through to this default.
            default: return "§7" + I18n.t("cmd.sc_failed");
        }
    }

    private java.util.List<String> tags() {
        java.util.List<String> out = new java.util.ArrayList<>();
        String cheat = game.verifiedCheat(name);
        // Added first so a verified cheat heads the tag list.
        if (cheat != null)
            out.add("§4§l" + I18n.t("verified.tag") + " §r§7" + I18n.t("verified.reason", cheat));
        // Urchin tags and badges need the lobby entry, so a name not in the lobby shows neither.
        if (inLobby != null) {
            // Urchin community tags
            for (UrchinTag t : game.urchinTags(inLobby))
                out.add("§" + t.level.colorCode + "Urchin: " + t.type
                        + (t.reason == null || t.reason.isEmpty() ? "" : " §7" + t.reason));
            // Badge for this player, if any
            String badge = game.badgeOf(inLobby);
            if (badge != null && !badge.isEmpty()) out.add("§6§l✦ " + I18n.t("badge." + badge));
        }
        PersonalTags.Tag mine = game.personalTagOf(name, inLobby);
        if (mine != null)
            out.add("§" + mine.kind.colorCode + I18n.t("card.your_tag") + " "
                    + I18n.t("tag." + mine.kind.name()) + (mine.note.isEmpty() ? "" : " §7" + mine.note));
        return out;
    }

    /** Draws the player's head, or the default skin when none is known. */
    private void drawHead(int x, int y) {
        // Nicked players not found in the lobby get no name lookup and fall back to the default
        // skin.
        net.minecraft.util.ResourceLocation skin = inLobby != null
                ? game.skinOf(inLobby)
                : (state == State.NICKED ? null : game.skinOfName(name));
        if (skin == null) skin = net.minecraft.client.resources.DefaultPlayerSkin.func_177335_a();
        field_146297_k.func_110434_K().func_110577_a(skin);
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179147_l();
        // Both draws take an 8 by 8 region of the 64 by 64 skin and stretch it to 26 by 26. The
        // second, at (40, 8), is drawn over the first, and blending keeps the face visible through
        // it.
        net.minecraft.client.gui.Gui.func_152125_a(x, y, 8, 8, 8, 8, 26, 26, 64, 64);
        // hat layer
        net.minecraft.client.gui.Gui.func_152125_a(x, y, 40, 8, 8, 8, 26, 26, 64, 64);
    }

    @Override
    protected void func_73864_a(int realMouseX, int realMouseY, int button) throws IOException {
        // Only the first button is handled; any other button does nothing.
        if (button != 0) return;
        int mouseX = (int) (realMouseX / scale), mouseY = (int) (realMouseY / scale);
        // Tabs are checked before anything else; tabRects stays null until a ranked draw, so null
        // entries are skipped.
        for (int t = 0; t < 2; t++) {
            int[] r = tabRects[t];
            if (ranked && r != null && Draw.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                rankedTab = t == 0;
                return;
            }
        }
        for (int i = 0; i < gameRows.size(); i++) {
            int[] g = gameRows.get(i);
            // rankedTab is checked because gameRows can still hold the last ranked rows while the
            // Hypixel tab is shown.
            if (ranked && rankedTab && Draw.inside(mouseX, mouseY, g[0], g[1], g[2], g[3])) {
                // The card is closed before the replay starts.
                field_146297_k.func_147108_a(null);
                game.watchReplay(gameIds.get(i));
                return;
            }
        }
        for (int i = 0; i < buttons.size(); i++) {
            int[] b = buttons.get(i);
            if (!Draw.inside(mouseX, mouseY, b[0], b[1], b[2], BUTTON_H)) continue;
            String key = buttonKeys.get(i);
            if (key.equals("card.close")) {
                field_146297_k.func_147108_a(parent);
            } else if (key.equals("card.report")) {
                field_146297_k.func_147108_a(game.reportGate(new ReportScreen(game, name, null)));
            } else if (key.equals("card.pin")) {
                game.pin(name);
                // Pinning closes everything rather than going back to parent; unpinning keeps the
                // card open and the next draw swaps the label back.
                field_146297_k.func_147108_a(null); // pinned: close the card
            } else if (key.equals("card.unpin")) {
                game.unpin(name);
            } else {
                if (key.equals("card.untag")) game.onCommand("/lookout untag " + name);
                else game.onCommand("/lookout tag " + name + " " + key.substring("card.tag_".length()));
            }
            // One button per click; the outside-click check below is skipped.
            return;
        }
        // Click outside the card closes it, like any popup
        if (!Draw.inside(mouseX, mouseY, panelX, panelY, CARD_WIDTH, cardHeight))
            field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Other keys are ignored and not passed on.
        if (keyCode == org.lwjgl.input.Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_146276_q_() {
        // No default background: func_73863_a dims the screen itself
    }

    @Override
    public boolean func_73868_f() {
        // Always false.
        return false;
    }
}
