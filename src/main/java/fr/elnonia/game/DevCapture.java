/*
 * Runs a scripted screenshot sequence from a per-tick call when ENABLED. The tick number picks a
 * step in SHOTS and a phase within it. Phase 0 opens the surface or switches language, phase STEP
 * - 3 saves a PNG, and phase STEP - 1 undoes temporary changes. The user's language, accent and
 * tab layout are stored in static fields before the first shot and restored once the last step has
 * passed. The nested screens render isolated demo content, and some of them move config
 * coordinates so their elements land in view.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.game.gui.Draw;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.ScreenShotHelper;

/**
 * Developer screenshot harness, enabled by {@code lookout.dev.capture}. Every {@code STEP} ticks it
 * opens one surface with demo data and saves the game framebuffer as a PNG in the client
 * directory. {@code lookout.dev.shots} selects surfaces, {@code lookout.dev.quit} closes the client
 * once done.
 */
final class DevCapture {

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case.
     */
    static final boolean ENABLED = Boolean.getBoolean("lookout.dev.capture");
    /**
     * An absent or empty property selects the full list; otherwise the value is split on commas
     * with no trimming, so entries must match the codes exactly.
     */
    private static final String[] SHOTS = System.getProperty("lookout.dev.shots", "").isEmpty()
            ? all()
            : System.getProperty("lookout.dev.shots").split(",");

    private static String[] all() {
        return new String[]{"RPT", "S:GENERAL", "S:TAB", "S:COLUMNS", "S:THREAT", "S:TAGS",
                "S:ALERTS", "S:CHAT_ALERT", "S:PARTY_ALERT",
                "S:SOUNDS", "S:LAYOUT", "S:LOOK",
                "S:ALERT_STYLE",
                "S:WHATS_NEW", "Q:fkdr", "HL", "S:HIGHLIGHT", "S:SESSION",
                "R:1", "R:9", "R:10", "R:11",
                "W:4", "S:PRESETS",
                "W:0", "W:1", "W:2", "W:3", "P", "T", "C", "H",
                "FR", "S:GENERAL", "S:ALERTS", "S:COLUMNS", "S:LOOK",
                "W:1", "P", "T",
                "L:es", "S:COLUMNS", "W:1", "T", "L:de", "S:COLUMNS", "W:1", "T",
                "L:pt", "S:COLUMNS", "W:1", "T", "L:ko", "S:COLUMNS", "W:1", "T",
                "L:ja", "S:COLUMNS", "W:1", "T", "L:zh", "S:COLUMNS", "W:1", "T"};
    }

    /**
     * The first shot begins at tick 100 and each shot then lasts 40 ticks.
     */
    private static final int START = 100;
    private static final int STEP = 40;

    private DevCapture() {}

    /**
     * savedLanguage doubles as the flag that a run is in progress: non-null between the first shot
     * and the final restore.
     */
    private static String savedLanguage;
    private static String savedAccent;
    private static String savedLayout;
    /**
     * Language code put into every file name; it changes only through FR and L: steps, so it
     * applies to all shots after them.
     */
    private static String lang = "en";
    /**
     * Undoes the highlight changes made by the HL shot; set only by that shot.
     */
    private static Runnable restoreHighlight;

    static void tick(LookoutGame game, int tick) {
        Minecraft mc = Minecraft.func_71410_x();
        // E.g. tick 237 gives step (237 - 100) / 40 = 3 and phase 17.
        int step = (tick - START) / STEP;
        int phase = (tick - START) % STEP;
        // Integer division truncates toward zero, so ticks 61 to 99 also give step 0; the tick <
        // START test is what keeps them out.
        if (tick < START || step >= SHOTS.length) {
            // Twenty ticks after the restore below, on the step just past the last shot.
            if (step == SHOTS.length && phase == 20 && Boolean.getBoolean("lookout.dev.quit")) {
                mc.func_71400_g();
            }
            // Runs at most once, since savedLanguage is cleared afterwards.
            if (step == SHOTS.length && phase == 0 && savedLanguage != null) {
                game.config().language = savedLanguage;
                game.config().accent = savedAccent;
                game.config().tabLayout = savedLayout;
                Draw.useAccent(Accent.named(savedAccent));
                game.applyLanguage();
                savedLanguage = null;
            }
            return;
        }
        String shot = SHOTS[step];
        if (phase == 0) {
            // The user's language, accent and tab layout are saved once, at the first shot, and the
            // run then starts from English with the AQUA accent.
            if (savedLanguage == null) {
                savedLanguage = game.config().language;
                savedAccent = game.config().accent;
                savedLayout = game.config().tabLayout;
                game.config().language = "en";
                game.config().accent = Accent.AQUA.name();
                Draw.useAccent(Accent.AQUA);
                game.applyLanguage();
                lang = "en";
            }
            // Each branch only opens a screen or changes settings; the picture itself is taken
            // later, in phase STEP - 3.
            if (shot.startsWith("R:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.func_147108_a(s);
                s.startTutorial();
                s.showTourStep(Integer.parseInt(shot.substring(2)));
            } else if (shot.startsWith("Q:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.func_147108_a(s);
                s.showSearch(shot.substring(2));
            } else if (shot.equals("HL")) {
                boolean self = game.config().highlightSelf;
                boolean team = game.config().highlightTeam;
                game.config().highlightSelf = true;
                game.config().highlightTeam = true;
                game.tabChanged();
                // Highlighting of self and team is forced on for this shot, with the previous
                // values captured for the STEP - 1 phase.
                mc.func_147108_a(new Shot(game, true));
                restoreHighlight = () -> {
                    game.config().highlightSelf = self;
                    game.config().highlightTeam = team;
                };
            } else if (shot.equals("RPT")) {
                mc.func_147108_a(new ReportScreen(game, "DemoSuspect", "RBW-3974"));
            } else if (shot.equals("RPTD")) {
                ReportScreen r = new ReportScreen(game, "DemoSuspect", null);
                mc.func_147108_a(r);
                r.demoNote("he hit me from 5 blocks and took no knockback");
            } else if (shot.equals("CARDR")) {
                // rankedCard is true only while the ProfileCardScreen constructor runs, then goes
                // back to false.
                rankedCard = true;
                mc.func_147108_a(new ProfileCardScreen(game, "SamplePlayer"));
                rankedCard = false;
            } else if (shot.equals("GP")) {
                mc.func_147108_a(new Panels(game));
            } else if (shot.equals("WTOAST") || shot.equals("WTIMERS") || shot.equals("WPIN")) {
                mc.func_147108_a(new Piece(game, shot));
            } else if (shot.equals("E") || shot.equals("EH")) {
                // hubOnly is set on both codes, false for E and true for EH; only E positions
                // every HUD element and changes the GUI scale.
                EditLayoutScreen.hubOnly = shot.equals("EH");
                if (shot.equals("E")) arrangeLayout(game, mc);
                mc.func_147108_a(new EditLayoutScreen(game, null));
            } else if (shot.equals("LB")) {
                mc.func_147108_a(new LeaderboardScreen(game));
            } else if (shot.equals("F")) {
                mc.func_147108_a(new CheaterFinderScreen(game));
            } else if (shot.equals("CARD")) {
                mc.func_147108_a(new ProfileCardScreen(game, "SamplePlayer"));
            } else if (shot.equals("LINK")) {
                mc.func_147108_a(new LinkFirstScreen(game, null));
            } else if (shot.equals("FR") || shot.startsWith("L:")) {
                // A language step opens no screen and takes no picture: phase STEP - 3 skips FR
                // and L: codes.
                lang = shot.equals("FR") ? "fr" : shot.substring(2);
                game.config().language = lang;
                game.applyLanguage();
            } else if (shot.startsWith("S:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.func_147108_a(s);
                s.showPage(shot.substring(2));
            } else if (shot.startsWith("W:")) {
                WizardScreen w = new WizardScreen(game);
                mc.func_147108_a(w);
                w.showStep(Integer.parseInt(shot.substring(2)));
            } else if (shot.equals("TR")) {
                // The table layout previewed in Ranked mode.
                game.config().tabLayout = "TABLE";
                game.previewMode(GameMode.RANKED);
                game.tabChanged();
                mc.func_147108_a(new Shot(game, true));
            } else if (shot.equals("T") || shot.equals("C") || shot.equals("H")) {
                game.previewMode(GameMode.BEDWARS);
                // C selects the cards layout; T and H use the table, and H draws the session HUD
                // instead of the tab.
                game.config().tabLayout = shot.equals("C") ? "CARDS" : "TABLE";
                game.tabChanged();
                mc.func_147108_a(new Shot(game, !shot.equals("H")));
            } else {
                // Reached by P and by any code not matched above.
                mc.func_147108_a(new PlacementScreen(game, null));
            }
        } else if (phase == STEP - 1 && savedScale >= 0) {
            mc.field_71474_y.field_74335_Z = savedScale;
            savedScale = -1;
        } else if (phase == STEP - 1 && restoreHighlight != null) {
            restoreHighlight.run();
            restoreHighlight = null;
            game.tabChanged();
        } else if (phase == STEP - 3 && !shot.equals("FR") && !shot.startsWith("L:")) {
            // Plain W codes such as WTOAST keep their own name lowercased; W:1 does not match and
            // falls through to the last case, giving "w-1".
            String name = shot.startsWith("W") && !shot.startsWith("W:") ? shot.toLowerCase(Locale.ROOT)
                    : shot.equals("RPTD") ? "report-described"
                    : shot.equals("CARDR") ? "card-ranked"
                    : shot.equals("RPT") ? "report"
                    : shot.equals("GP") ? "panels"
                    : shot.equals("E") ? "editlayout"
                    : shot.equals("EH") ? "hub"
                    : shot.equals("F") ? "finder"
                    : shot.equals("LB") ? "leaderboard"
                    : shot.equals("CARD") ? "card"
                    : shot.equals("LINK") ? "link"
                    : shot.equals("HL") ? "highlight"
                    : shot.startsWith("Q:") ? "search"
                    : shot.startsWith("R:") ? "tour-" + shot.substring(2)
                    : shot.equals("P") ? "placement"
                    : shot.equals("T") ? "tab"
                    : shot.equals("TR") ? "tab-ranked"
                    : shot.equals("C") ? "cards"
                    : shot.equals("H") ? "session"
                    : shot.replace(':', '-').toLowerCase(Locale.ROOT);
            // E.g. S:COLUMNS after L:de is saved as lookout-de-s-columns.png, and R:9 in English
            // as lookout-en-tour-9.png.
            ScreenShotHelper.func_148259_a(mc.field_71412_D, "lookout-" + lang + "-" + name + ".png",
                    mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        }
    }

    /**
     * Holds the value of field_74335_Z taken by arrangeLayout until the end of that shot.
     */
    private static int savedScale = -1;
    static boolean rankedCard;

    /**
     * Places every HUD element at a fixed position for the layout editor shot, and forces GUI
     * scale 2 until the shot is taken.
     */
    private static void arrangeLayout(LookoutGame game, Minecraft mc) {
        // Stored before being overwritten so phase STEP - 1 can put it back.
        savedScale = mc.field_71474_y.field_74335_Z;
        mc.field_71474_y.field_74335_Z = 2;
        LookoutConfig c = game.config();
        c.tabY = 6;
        c.hudX = 8;
        c.hudY = 8;
        c.pingX = 8;
        c.pingY = 112;
        c.timersX = 8;
        c.timersY = 140;
        c.teamX = 8;
        c.teamY = 300;
        c.upgradesX = 8;
        c.upgradesY = 352;
        c.heightX = 792;
        c.heightY = 140;
        c.baseX = 792;
        c.baseY = 166;
        c.enderX = 800;
        c.enderY = 212;
        c.teamChestX = 800;
        c.teamChestY = 262;
        c.partyX = 760;
        c.partyY = 330;
        c.toastX = 742;
        c.toastY = 8;
        c.pinX = 790;
        c.pinY = 410;
        game.tabChanged();
    }

    // Screens draw a plain background while capturing.
    static boolean plainBackground() {
        return ENABLED;
    }

    /** A single element, centred on a dark background. */
    private static final class Piece extends GuiScreen {

        private final LookoutGame game;
        private final String which;

        Piece(LookoutGame game, String which) {
            this.game = game;
            this.which = which;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF0C0C0F);
            if (which.equals("WTOAST")) {
                // The coordinates are reset around the screen centre on every frame, before the
                // demo draws at them.
                game.config().toastX = field_146294_l / 2 - 100;
                game.config().toastY = field_146295_m / 2 - 30;
                Notifier.drawDemo(field_146294_l, field_146295_m);
            } else if (which.equals("WTIMERS")) {
                game.config().timersX = field_146294_l / 2 - 40;
                game.config().timersY = field_146295_m / 2 - 20;
                game.timers().drawDemo(field_146294_l, field_146295_m);
            } else {
                game.config().pinX = field_146294_l / 2 - 50;
                game.config().pinY = field_146295_m / 2 - 30;
                game.pinnedCard().drawDemo(field_146294_l, field_146295_m);
            }
        }
    }

    private static final class Panels extends GuiScreen {

        private final LookoutGame game;

        Panels(LookoutGame game) {
            this.game = game;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            func_146278_c(0);
            LookoutConfig c = game.config();
            int w = field_146294_l;
            int h = field_146295_m;
            // Drop every element onto its own spot of the mosaic instead of stacking them in the
            // corners, so the frame shows all of them at once.
            c.teamX = w * 6 / 100;
            // Positions are percentages of the screen; e.g. w 800 and h 400 give teamX 48, teamY
            // 40, heightX 464 and enderX 624.
            c.teamY = h * 10 / 100;
            c.upgradesX = w * 6 / 100;
            c.upgradesY = h * 42 / 100;
            c.heightX = w * 58 / 100;
            c.heightY = h * 10 / 100;
            c.baseX = w * 58 / 100;
            c.baseY = h * 22 / 100;
            c.enderX = w * 78 / 100;
            c.enderY = h * 10 / 100;
            c.teamChestX = w * 78 / 100;
            c.teamChestY = h * 42 / 100;
            GamePanels p = game.panels();
            p.drawTeamDemo(w, h);
            p.drawUpgradesDemo(w, h);
            p.drawHeightDemo(w, h);
            p.drawBaseDemo(w, h);
            p.drawChestDemo(w, h, false);
            p.drawChestDemo(w, h, true);
        }
    }

    private static final class Shot extends GuiScreen {

        private final LookoutGame game;
        private final boolean tab;

        Shot(LookoutGame game, boolean tab) {
            this.game = game;
            this.tab = tab;
        }

        @Override
        public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF0C0C0F);
            if (tab) {
                // With tab false, the session HUD is drawn at 8, 8 instead.
                game.previewTab(new ScaledResolution(field_146297_k));
            } else {
                game.sessionHud().drawAt(8, 8);
            }
        }
    }
}
