/*
 * Builds and draws a HUD panel that lists the local player and the party members found in the
 * lobby, each with the star and FKDR looked up in the StatsRepository, under a title that shows
 * their average FKDR. lines() produces the text, width, height and position size and place the
 * panel from scaled font metrics, and drawAt paints it. draw shows the panel only in bedwars with
 * the panel enabled, while drawDemo always shows something.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.GlStateManager;

/**
 * HUD panel listing you and your bedwars party members with each one's star
 * and FKDR. It is only drawn when there is at least one other party member.
 */
final class PartyHud {

    /**
     * These are unscaled inner padding and line height; the panel height works out to lines * LINE
     * + PAD * 2 - 2.
     */
    private static final int PAD = 4;
    private static final int LINE = 10;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final StatsRepository stats;

    PartyHud(LookoutConfig config, LobbyReader lobby, StatsRepository stats) {
        this.config = config;
        this.lobby = lobby;
        this.stats = stats;
    }

    void draw(int screenW, int screenH) {
        if (!config.partyPanel || !lobby.inBedwars()) {
            return;
        }
        List<String> lines = lines();
        // Three lines means the title plus at least two rows, so a party of just yourself shows
        // nothing.
        if (lines.size() < 3) {
            return;
        }
        int[] at = position(screenW, screenH, lines);
        drawAt(at[0], at[1], lines);
    }

    /** Drawn from the actual party when there is one, otherwise from sample rows. */
    int[] drawDemo(int screenW, int screenH) {
        List<String> lines = lines();
        // Show something to place even when there is no party to list.
        if (lines.size() < 3) {
            lines = new ArrayList<String>();
            // The sample average of 1.55 is the mean of the two sample FKDRs, (0.89 + 2.21) / 2.
            lines.add(title(1.55));
            lines.add(row(390, "ExampleAce", 0.89));
            lines.add(row(512, "Teammate", 2.21));
        }
        int[] at = position(screenW, screenH, lines);
        drawAt(at[0], at[1], lines);
        return new int[]{at[0], at[1], width(lines), height(lines)};
    }

    /** A title with the party's average FKDR, then one row per party member including you. */
    private List<String> lines() {
        List<String> rows = new ArrayList<String>();
        double sum = 0;
        int known = 0;
        for (LobbyPlayer p : lobby.players()) {
            if (!p.self && !p.partyMember) {
                continue;
            }
            PlayerResult r = stats.result(p.uuid);
            // A missing or failed lookup leaves s null, which becomes -1 and renders as a grey
            // question mark.
            BedwarsStats s = r != null && r.isOk() ? r.stats : null;
            rows.add(row(s == null ? -1 : s.star, p.name, s == null ? -1 : s.fkdr));
            // Only players with stats count toward the average, so unknown members don't pull it
            // down; if none are known, the title leaves it out. Example: FKDRs of 0.89 and 2.21
            // plus one unknown member average to 1.55.
            if (s != null) {
                sum += s.fkdr;
                known++;
            }
        }
        List<String> out = new ArrayList<String>();
        out.add(title(known == 0 ? -1 : sum / known));
        out.addAll(rows);
        return out;
    }

    private static String title(double avg) {
        return "§f§l" + I18n.t("party.panel_title")
                + (avg < 0 ? ""
                : " §7" + I18n.t("party.avg") + " §" + StatColors.fkdr(avg)
                + String.format(Locale.ROOT, "%.2f", avg));
    }

    private static String row(int star, String name, double fkdr) {
        String st = star < 0 ? "§8?" : "§7" + star + "✫";
        // Locale.ROOT keeps the decimal separator a dot whatever the system locale is.
        String fk = fkdr < 0 ? "§8?"
                : "§" + StatColors.fkdr(fkdr)
                + String.format(Locale.ROOT, "%.2f", fkdr);
        return st + " §f" + name + " §7FKDR " + fk;
    }

    private void drawAt(int x, int y, List<String> lines) {
        FontRenderer font = CleanFont.of("party");
        float scale = config.partyScale / 100f;

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        GlStateManager.func_179152_a(scale, scale, 1);

        // The panel size is given in unscaled units; the scale applied above enlarges it along
        // with the text.
        Draw.panel(baseWidth(font, lines), lines.size() * LINE + PAD * 2 - 2,
                config.hudCornerRadius, config.theme().tint, config.bg("party"));
        for (int i = 0; i < lines.size(); i++) {
            Draw.hud(font, lines.get(i), PAD, PAD + i * LINE, -1, config.textShadow);
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Returns the widest line in font pixels plus padding on both sides, before scaling.
     */
    private static int baseWidth(FontRenderer font, List<String> lines) {
        int w = 0;
        for (String l : lines) {
            w = Math.max(w, font.func_78256_a(l));
        }
        return w + PAD * 2;
    }

    int width(List<String> lines) {
        // Measures with the same party font that drawAt uses, so the width matches what is drawn.
        return Math.round(baseWidth(CleanFont.of("party"), lines) * config.partyScale / 100f);
    }

    int height(List<String> lines) {
        // Example: three lines at scale 100 give 30 + 8 - 2 = 36 pixels.
        return Math.round((lines.size() * LINE + PAD * 2 - 2)
                * config.partyScale / 100f);
    }

    /**
     * At the right edge a third of the way down by default; a set position is
     * kept on screen.
     */
    int[] position(int screenW, int screenH, List<String> lines) {
        int w = width(lines);
        int h = height(lines);
        // By default the panel's right edge sits 4 pixels from the screen edge. A set position is
        // capped so the panel fits, and both coordinates are then floored at 0 for screens smaller
        // than the panel.
        int x = config.partyX < 0 ? screenW - w - 4 : Math.min(config.partyX, screenW - w);
        int y = config.partyY < 0 ? screenH / 3 : Math.min(config.partyY, screenH - h);
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }
}
