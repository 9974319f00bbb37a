package fr.elnonia.game;

import static fr.elnonia.game.Lookout.ANSWERS;
import static fr.elnonia.game.Lookout.REQUESTS;
import static fr.elnonia.game.Lookout.await;
import static fr.elnonia.game.Lookout.dir;
import static fr.elnonia.game.Lookout.game;
import static fr.elnonia.game.Lookout.seen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;

import java.io.File;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import standin.Host;
import standin.Input;
import standin.Record;

/** The screens' jobs: a click or key on what a screen drew, and what it changes, saves or sends. */
class ScreensTest {

    static final Minecraft MC = Minecraft.func_71410_x();

    @BeforeAll
    static void load() throws Exception {
        Lookout.load();
    }

    /** GUI scale 1: the 854x480 window is the GUI, so every screen draws at full size. */
    @BeforeEach
    void join() throws Exception {
        Lookout.join();
        MC.field_71474_y.field_74335_Z = 1;
    }

    @AfterEach
    void scaleBack() {
        // Going through displayGuiScreen runs the open screen's close hook, so a screen left open
        // by a test still gets its close step before the next test.
        MC.func_147108_a(null);
        MC.field_71474_y.field_74335_Z = 0;
    }

    static GuiScreen screen() {
        // Null when no screen is open.
        return MC.field_71462_r;
    }

    static LookoutConfig saved() {
        // Reads the file afresh, so it shows what reached disk rather than the live game.config().
        return LookoutConfig.load(new File(dir, "lookout/lookout.json"));
    }

    /**
     * Draws the open screen (twice, as a screen may refit after a frame), then moves the mouse onto
     * the last text drawn that holds these words, draws again (hover areas) and clicks there.
     */
    static void click(String words) {
        Host.frame();
        // Clearing between the two frames keeps only the second frame's draws, so positions come
        // from the refitted layout.
        Record.clear();
        Host.frame();
        List<String> drawn = Record.lines("text ");
        // Scanning from the end makes the text drawn last win when several lines hold the words.
        for (int i = drawn.size() - 1; i >= 0; i--) {
            String line = drawn.get(i);
            // Only the text after the first ": " is matched, so the position and colour never
            // match the words.
            if (!line.substring(line.indexOf(": ") + 2).contains(words)) continue;
            // For "text 40.5,120 #ffffffff: Send", index 5 starts the position and the next space
            // ends it, giving "40.5" and "120".
            String[] at = line.substring(5, line.indexOf(' ', 5)).split(",");
            // The offsets put the point inside the first glyph (6 wide and 9 high in the stub
            // font): 40.5,120 becomes 42,123.
            int x = (int) Float.parseFloat(at[0]) + 2;
            int y = (int) Float.parseFloat(at[1]) + 3;
            Input.point(x, y);
            Host.frame();
            Input.click(x, y, 0);
            return;
        }
        // Reached only when no drawn line holds the words.
        fail("not drawn: " + words);
    }

    @Test
    void firstStartWizardSetsTheLanguageAndIsDoneOnClose() throws Exception {
        assertTrue(Lookout.firstScreen instanceof WizardScreen);
        // Cleared so that saved() can only show true if closing the wizard wrote it.
        game.config().wizardDone = false;
        MC.func_147108_a(Lookout.firstScreen);
        click(I18n.t("lang.fr"));
        assertEquals(I18n.Lang.FR, I18n.current());
        Input.key(Keyboard.KEY_ESCAPE, '\0');
        assertEquals(null, screen());
        assertTrue(saved().wizardDone);
        assertEquals("fr", saved().language);
    }

    @Test
    void settingsToggleIsSavedAndTheTourSteps() throws Exception {
        Host.type("/lookout tour");
        Host.tick();
        click(I18n.t("general.profile_card"));
        // The click must turn the option off both live and on disk while the screen is still open.
        assertFalse(game.config().profileCard);
        assertFalse(saved().profileCard);
        // Two Enter presses step the tour on; the next frame must then show the LOOK page title in
        // bold.
        Input.key(Keyboard.KEY_RETURN, '\r');
        Input.key(Keyboard.KEY_RETURN, '\r');
        Record.clear();
        Host.frame();
        assertTrue(seen("text ", ": \u00a7l" + I18n.t("settings.page.LOOK")));
    }

    @Test
    void layoutDragMovesThePanelAndSaves() throws Exception {
        // GUI scale 2, as the start's: the team panel stands flush below the session panel.
        MC.field_71474_y.field_74335_Z = 2;
        Host.type("/lookout layout");
        Host.tick();
        Host.frame();
        // The drag starts 10 pixels inside the panel's corner and moves it by 100,50.
        int x = game.config().hudX;
        int y = game.config().hudY;
        Input.drag(x + 10, y + 10, x + 110, y + 60, 0);
        // The team panel, flush below it, comes along by the same step at each move of a drag.
        Host.frame();
        LookoutConfig c = game.config();
        // The team panel's offset from the session panel, taken before the second drag (-50,-30),
        // must be the same after it.
        int apartX = c.teamX - c.hudX;
        int apartY = c.teamY - c.hudY;
        Input.drag(c.hudX + 10, c.hudY + 10, c.hudX - 40, c.hudY - 20, 0);
        assertEquals(apartX + "," + apartY, (c.teamX - c.hudX) + "," + (c.teamY - c.hudY));
        // And back, where the first drag put it.
        Input.drag(c.hudX + 10, c.hudY + 10, c.hudX + 60, c.hudY + 40, 0);
        // Escape closes the layout screen, and the saved position must then equal the live one.
        Input.key(Keyboard.KEY_ESCAPE, '\0');
        assertEquals(game.config().hudX, saved().hudX);
        // The net move over the three drags is +100,+50 from x,y; each coordinate may be off by up
        // to 6.
        assertTrue(Math.abs(saved().hudX - (x + 100)) <= 6 && Math.abs(saved().hudY - (y + 50)) <= 6,
                saved().hudX + "," + saved().hudY);
    }

    @Test
    void leaderboardDrawsTheBoardsAndARowOpensTheCard() throws Exception {
        // One hx_level row (Alpha) and one elo row (Beta).
        ANSWERS.put("GET /v1/leaderboards", "{\"boards\":{\"hx_level\":[{\"name\":\"Alpha\",\"pos\":1,\"value\":3000}],"
                + "\"elo\":[{\"name\":\"Beta\",\"pos\":1,\"rank\":\"Elite\",\"elo\":2100,\"value\":2100}]}}");
        Host.type("/lookout lb");
        Host.tick();
        // Each try clears the record and draws a frame, so only text from the latest frame counts.
        await(() -> {
            Record.clear();
            Host.frame();
            return seen("text ", "Alpha");
        });
        // Beta is in the elo board, which the ranked tab is expected to show.
        click(I18n.t("lb.ranked"));
        click("Beta");
        assertTrue(screen() instanceof ProfileCardScreen);
    }

    @Test
    void finderTellsOthersThanTheTeamItIsNotForThem() {
        Host.type("/lookout finder");
        Host.tick();
        Host.frame();
        // Matches the red start of the not_team message by its first word alone.
        assertTrue(seen("text ", ": \u00a7c" + I18n.t("flagger.not_team").split(" ")[0]));
        assertFalse(seen("text ", I18n.t("finder.flagged")));
    }

    @Test
    void linkFirstScreenMovesOnToTheWhoCheatedPicker() throws Exception {
        ANSWERS.put("GET /v1/linked", "{\"linked\":false}");
        // Counting earlier checks first lets the wait see only new ones.
        long asked = linkChecks();
        Host.type("/lookout reportwho");
        // A clear no keeps the screen, which asks again 40 ticks later.
        await(() -> linkChecks() >= asked + 2);
        assertTrue(screen() instanceof LinkFirstScreen);
        // Without the canned no, the next check no longer says unlinked, and the screen must move
        // on to the picker.
        ANSWERS.remove("GET /v1/linked");
        await(() -> screen() instanceof ReportWhoScreen);
        click("Foe");
        assertTrue(screen() instanceof ReportScreen);
    }

    static long linkChecks() {
        // Counts sent requests whose text starts with GET /v1/linked.
        return REQUESTS.stream().filter(r -> r.startsWith("GET /v1/linked")).count();
    }

    @Test
    void reportIsSentAndBadNoteKeepsTheForm() throws Exception {
        // Without a linked answer, the report screen opens with no link-first step.
        ANSWERS.remove("GET /v1/linked");
        // A bad_note reply must keep the form open and post the bad_note chat line.
        ANSWERS.put("POST /v1/reports", "{\"status\":\"bad_note\"}");
        // Made while watching a replay: its game id is the proof.
        Host.sidebar("REPLAY", "GAME ID: 7f3c9a21", "www.hypixel.net");
        Host.addTab("zzhdr01", Host.offlineUuid("zzhdr01"), null, null, null, 0, null);
        Host.tick();
        Host.type("/lookout report Foe flag:killaura");
        await(() -> screen() instanceof ReportScreen);
        click(I18n.t("report.send"));
        await(() -> seen("chat: ", I18n.t("report.bad_note")));
        assertTrue(screen() instanceof ReportScreen);
        // The sent body must hold the name, the flag and the sidebar's game id as the proof.
        assertTrue(REQUESTS.stream().anyMatch(r -> r.startsWith("POST /v1/reports")
                && r.contains("\"name\":\"Foe\"") && r.contains("killaura") && r.contains("\"proof\":\"7f3c9a21\"")));
        // With an ok reply, the same form sends again, closes, and posts the sent line naming Foe.
        ANSWERS.put("POST /v1/reports", "{\"status\":\"ok\"}");
        click(I18n.t("report.send"));
        await(() -> seen("chat: ", I18n.t("report.sent", "Foe")));
        assertEquals(null, screen());
    }

    @Test
    void cardPinButtonPinsAndCloses() throws Exception {
        Host.type("/lookout sc Foe");
        Host.tick();
        // The card scales in over 160 ms.
        Thread.sleep(200);
        click(I18n.t("card.pin"));
        assertEquals(null, screen());
        // The pin must already be on disk when the card closes.
        assertTrue(saved().pinned.contains("Foe"));
    }
}
