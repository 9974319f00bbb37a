package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

/**
 * HUD card listing the pinned players, one row each: their head and what
 * the game knows of them — star and FKDR while they are in the lobby with
 * known stats, else their ranked ELO when known. A name in white is in this
 * lobby, in grey elsewhere. Drawn only while someone is pinned.
 */
final class PinnedCard {

    private static final int PAD = 4;
    private static final int TITLE = 12;
    private static final int ROW = 12;
    private static final int ICON = 10;

    private final LookoutGame game;
    /** The real rows of the last draw: their names and their boxes {x, y, w, h} on screen. */
    private final List<String> rowNames = new ArrayList<String>();
    private final List<int[]> rowBoxes = new ArrayList<int[]>();

    PinnedCard(LookoutGame game) {
        this.game = game;
    }

    void draw(int screenW, int screenH) {
        List<String> names = pinned();
        if (names.isEmpty()) {
            rowNames.clear();
            rowBoxes.clear();
            return;
        }
        drawAt(screenW, screenH, names, lines(names), true);
    }

    /** Drawn from the pinned players when there are any, otherwise from sample rows. */
    int[] drawDemo(int screenW, int screenH) {
        List<String> names = pinned();
        if (!names.isEmpty()) {
            return drawAt(screenW, screenH, names, lines(names), true);
        }
        // Sample rows, so the card can be placed before anyone is pinned. They are not real
        // rows, so nameAt never answers them.
        return drawAt(screenW, screenH, Arrays.asList("ExampleAce", "Teammate"),
                Arrays.asList(stats(390, "ExampleAce", 0.89), stats(512, "Teammate", 2.21)), false);
    }

    /** The pinned name on the row under the point, or null. */
    String nameAt(int mouseX, int mouseY) {
        for (int i = 0; i < rowBoxes.size(); i++) {
            int[] b = rowBoxes.get(i);
            if (Draw.inside(mouseX, mouseY, b[0], b[1], b[2], b[3])) return rowNames.get(i);
        }
        return null;
    }

    private List<String> pinned() {
        List<String> p = game.config().pinned;
        return p == null ? Collections.<String>emptyList() : p;
    }

    private List<String> lines(List<String> names) {
        List<String> out = new ArrayList<String>();
        for (String name : names) {
            LobbyPlayer p = game.findInLobby(name);
            PlayerResult r = p == null ? null : game.knownResult(p);
            if (r != null && r.isOk()) {
                out.add(stats(r.stats.star, p.name, r.stats.fkdr));
                continue;
            }
            RbwStats rbw = game.rbwOf(name);
            out.add((p != null ? "§f" : "§7") + name + (rbw != null ? " §7ELO " + rbw.cell() : ""));
        }
        return out;
    }

    private static String stats(int star, String name, double fkdr) {
        return StatColors.star(star) + " §f" + name + " §7FKDR §" + StatColors.fkdr(fkdr)
                + String.format(Locale.ROOT, "%.2f", fkdr);
    }

    /**
     * Draws the title and the rows at the configured spot, by default on the right edge halfway
     * down, and returns the box it took {x, y, w, h}. Real rows are kept for nameAt.
     */
    private int[] drawAt(int screenW, int screenH, List<String> names, List<String> lines, boolean live) {
        LookoutConfig config = game.config();
        FontRenderer font = CleanFont.of("pinned");
        String title = "§f§l" + I18n.t("pinned.title");
        int bw = font.func_78256_a(title);
        for (String l : lines) bw = Math.max(bw, ICON + 3 + font.func_78256_a(l));
        bw += PAD * 2;
        // Two rows give 4 + 12 + 24 + 4 - 2 = 42 at scale 1.
        int bh = PAD + TITLE + lines.size() * ROW + PAD - 2;
        float k = config.pinScale / 100f;
        int w = Math.round(bw * k), h = Math.round(bh * k);
        int x = config.pinX < 0 ? screenW - w - 4 : Math.min(config.pinX, screenW - w);
        int y = config.pinY < 0 ? screenH / 2 : Math.min(config.pinY, screenH - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        rowNames.clear();
        rowBoxes.clear();
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint, config.bg("pinned"));
        Draw.hud(font, title, PAD, PAD, -1, config.textShadow);
        for (int i = 0; i < lines.size(); i++) {
            int ry = PAD + TITLE + i * ROW;
            Heads.draw(live ? game.skinOfName(names.get(i)) : null, PAD, ry, ICON);
            Draw.hud(font, lines.get(i), PAD + ICON + 3, ry + 1, -1, config.textShadow);
            if (live) {
                rowNames.add(names.get(i));
                rowBoxes.add(new int[] {x, y + Math.round(ry * k), w, Math.round(ROW * k)});
            }
        }
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179121_F();
        return new int[] {x, y, w, h};
    }
}
