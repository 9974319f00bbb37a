/*
 * Runs the mod's jobs end to end: each test feeds typed commands, chat lines, ticks, frames or
 * input through Host and Input, then checks Record's lines for chat, sends, screens, sounds,
 * packets or drawn text. Lookout.load starts the mod once, and Lookout.join copies the seed config
 * back, rejoins the lobby and clears Record before every test. Backend answers come from
 * Lookout.ANSWERS on other threads, so asynchronous results are checked through await.
 */
package fr.elnonia.game;

import static fr.elnonia.game.Lookout.ANSWERS;
import static fr.elnonia.game.Lookout.ME;
import static fr.elnonia.game.Lookout.await;
import static fr.elnonia.game.Lookout.dir;
import static fr.elnonia.game.Lookout.game;
import static fr.elnonia.game.Lookout.seen;
import static fr.elnonia.game.Lookout.statsLoaded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.stats.RbwStats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.lwjgl.input.Keyboard;

import standin.Fields;
import standin.Host;
import standin.Input;
import standin.Record;

/** The jobs as the mod joins them: an event or typed line in, what the player sees or the server gets out. */
class LookoutGameTest {

    @BeforeAll
    static void load() throws Exception {
        Lookout.load();
    }

    @BeforeEach
    void join() throws Exception {
        Lookout.join();
    }

    @Test
    void shortcutQueuesTheMode() {
        // The short alias must expand to the full /play command, and the assertion needs that
        // exact sent line.
        Host.type("/2s");
        assertTrue(Record.lines().contains("send: /play bedwars_eight_two"));
    }

    @Test
    void helpPointsToTheCommandList() {
        // An unknown verb gets a line pointing to the command list.
        Host.type("/lookout whatever");
        assertTrue(seen("chat: ", "/lookout commands"));
    }

    @Test
    void tagIsStoredListedAndRemoved() throws Exception {
        Host.type("/lookout tag Bob sniper met at spawn");
        Host.type("/lookout tags");
        // One tags line must carry the name, the note and the stats-check command for that name.
        assertTrue(seen("chat: ", "Bob", "met at spawn", "/lookout sc Bob"));
        // Lookout.load pointed the home at its temporary directory while the mod loaded, so the
        // tags file lives in the lookout folder there.
        File tags = new File(dir, "lookout/tags.json");
        assertTrue(new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8).contains("Bob"));
        Host.type("/lookout untag Bob");
        // Removal must rewrite the file at once, not only the list held in memory.
        assertFalse(new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8).contains("Bob"));
    }

    @Test
    void cheaterTagIsRefusedWithAReportLink() {
        Host.type("/lookout tag Bob cheater");
        // A cheater note is refused, and the reply offers the report command for that player
        // instead.
        assertTrue(seen("chat: ", "/lookout report Bob"));
    }

    @Test
    void statsCheckShowsTheCardOrAChatLine() throws Exception {
        Host.type("/lookout sc Foe");
        // The card screen opens only on the next tick, so none is recorded right after the
        // command.
        assertFalse(seen("screen: "));
        Host.tick();
        assertTrue(seen("screen: ProfileCardScreen"));
        // With the card off, the stats come as a chat line once the POST /v1/players answer is in;
        // Foe's fkdr there is 15.0, shown as 15.00.
        game.config().profileCard = false;
        Host.type("/lookout sc Foe");
        await(() -> seen("chat: ", "Foe", "FKDR", "15.00"));
        game.config().profileCard = true;
    }

    @ParameterizedTest
    @CsvSource({"lb,LeaderboardScreen", "finder,CheaterFinderScreen", "layout,EditLayoutScreen",
        "link,WizardScreen", "tour,SettingsScreen", "report Foe,LinkFirstScreen", "reportwho,LinkFirstScreen"})
    void commandOpensItsScreenOnTheNextTick(String command, String screen) {
        // An unlinked account makes both report verbs land on LinkFirstScreen.
        ANSWERS.put("GET /v1/linked", "{\"linked\":false}");
        Host.type("/lookout " + command);
        assertFalse(seen("screen: "));
        Host.tick();
        assertTrue(seen("screen: " + screen));
    }

    @Test
    void flaggerCanBeTurnedOff() {
        Host.type("/lookout flagger off");
        // The saved file is read back, so turning the flagger off must be written to disk right
        // away.
        assertFalse(LookoutConfig.load(new File(dir, "lookout/lookout.json")).flagger);
        Host.type("/lookout flagger on");
        assertTrue(game.config().flagger);
    }

    @Test
    void cheatGuideExplainsACheat() {
        Host.type("/lookout cheats ka");
        assertTrue(seen("chat: ", "KillAura"));
    }

    @Test
    void locrawIsAskedAndItsAnswerHidden() throws Exception {
        // The request is sent on some tick after the join, so the test waits for it.
        await(() -> Record.lines().contains("send: /locraw"));
        // The reply arrives as JSON in chat; it must leave no chat line, and its mode
        // BEDWARS_EIGHT_TWO must map to the name Doubles.
        Host.chat("{\"server\":\"mini1A\",\"gametype\":\"BEDWARS\",\"mode\":\"BEDWARS_EIGHT_TWO\"}");
        assertFalse(seen("chat: "));
        assertEquals("Doubles", game.modeName());
    }

    @Test
    void unknownServerGetsNothing() {
        Host.leave();
        Host.tick();
        // An unrelated host must get no /locraw, even after 25 ticks.
        Host.join("play.example.org", "Me", ME);
        for (int i = 0; i < 25; i++) Host.tick();
        assertFalse(Record.lines().contains("send: /locraw"));
    }

    @Test
    void gameStartAlertsAboutAHighThreat() throws Exception {
        // The alert reads Foe's stats, so they must be loaded from POST /v1/players first.
        statsLoaded();
        // By the third game Foe is met again as well, and the alert still rings.
        for (int i = 0; i < 3; i++) {
            Host.changeWorld();
            Host.sidebar("BED WARS", "Map: Lighthouse", "www.hypixel.net");
            Host.tick();
            Record.clear();
            // Record is cleared just before each start line, so the asserts only see the third
            // game's alert.
            Host.chat("Protect your bed and destroy the enemy beds.");
            Host.tick();
        }
        // 15.0 is Foe's fkdr in the backend answer.
        assertTrue(seen("chat: ", "Foe", "15.0"));
        assertTrue(seen("sound: "));
    }

    @Test
    void chatCleanerHidesWatchdogLines() {
        game.config().cleanAnnouncements = true;
        // The announcement line is hidden and the plain line passes, so exactly one chat line
        // stays.
        Host.chat("\u00a7c[WATCHDOG ANNOUNCEMENT]");
        Host.chat("hello");
        assertEquals(1, Record.lines("chat: ").size());
        game.config().cleanAnnouncements = false;
    }

    @Test
    void rankedChatShowsTheElo() throws Exception {
        // The first ranked line only starts the elo lookup for Bob; the rewritten form appears
        // once the state is OK.
        Host.chat("\u00a76[Gold] \u00a7fBob\u00a77: hi");
        await(() -> game.rbwStateOf("Bob") == RbwRepository.State.OK);
        Record.clear();
        Host.chat("\u00a76[Gold] \u00a7fBob\u00a77: hi");
        // Bob's elo is 1234 in the POST /v1/rbw answer, and it must replace the rank tag rather
        // than sit next to it.
        assertTrue(seen("chat: ", "[1234]", "Bob"));
        assertFalse(seen("chat: ", "[Gold]"));
    }

    @Test
    void autoMessageIsSentBeforeTheStart() {
        game.config().autoMessage = "/gl hf";
        // The countdown line triggers the message at once, and the leading slash of "/gl hf" is
        // not in what is sent.
        Host.chat("\u00a7eThe game starts in \u00a7c3 \u00a7eseconds!");
        game.config().autoMessage = "";
        assertTrue(Record.lines().contains("send: gl hf"));
    }

    @Test
    void sessionCountsFinalsUntilReset() {
        Host.chat("Protect your bed and destroy the enemy beds.");
        // One final kill after the game start must make the drawn session counter read 1/0.
        Host.chat("Foe was killed by Me. FINAL KILL!");
        Host.frame();
        assertTrue(seen("text ", "(\u00a7f1\u00a78/\u00a7f0\u00a78)"));
        // Reset zeroes the counter, and Record is cleared so the check sees only the next frame.
        Host.type("/lookout reset");
        Record.clear();
        Host.frame();
        assertTrue(seen("text ", "(\u00a7f0\u00a78/\u00a7f0\u00a78)"));
    }

    @Test
    void keyMomentsRecapAtTheEnd() {
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.chat("BED DESTRUCTION > Red Bed was destroyed by Foe!");
        Host.chat("VICTORY");
        // The recap must list the moment with its time from the start and, in brackets, the player
        // who did it.
        assertTrue(seen("chat: ", "0:00", "(Foe)"));
    }

    @Test
    void partyCallGoesToPartyChat() {
        // The join line puts the player in a party before the call is made.
        Host.chat("You have joined Bob's party!");
        Host.type("/lookout call defend");
        assertTrue(seen("send: /pc Lookout \u00bb "));
    }

    @Test
    void tabListReplacesTheVanillaOne() throws Exception {
        statsLoaded();
        // Holding the tab key over one frame draws the mod's list, so Foe's row must be in the
        // drawn text.
        Input.hold(Keyboard.KEY_TAB, true);
        Host.frame();
        Input.hold(Keyboard.KEY_TAB, false);
        assertTrue(seen("text ", "Foe"));
    }

    @Test
    void shopClickIsSentAtOnce() {
        game.config().noShopDelay = true;
        // A Quick Buy window with one item: a click on the hovered slot must go out as a packet
        // straight away.
        Host.openChest(7, "Quick Buy", new ItemStack(Blocks.field_150325_L, 16));
        Host.hoverSlot(0);
        Input.click(10, 10, 0);
        game.config().noShopDelay = false;
        assertTrue(seen("packet: "));
    }

    @Test
    void pinnedPlayersAreListed() {
        // Pinned directly through the game and unpinned before the assertion, so later tests do
        // not see the pin.
        game.pin("Foe");
        Host.type("/lookout bookmarks");
        game.unpin("Foe");
        assertTrue(seen("chat: ", "Foe", "/lookout sc Foe"));
    }

    @Test
    void designIsSavedAndListed() {
        Host.type("/lookout profile save Mine");
        Host.type("/lookout profile list");
        assertTrue(seen("chat: ", "Mine", "/lookout profile load Mine"));
        // Deleted so the saved design does not stay in the data directory for later tests.
        Host.type("/lookout profile delete Mine");
    }

    @Test
    void goalCountsTheWinsToTheNextRank() throws Exception {
        // Waits for Me's ranked stats: elo 1450 and recent games of +15 and +25.
        await(() -> game.rbwOf("Me") != null);
        Host.type("/lookout goal");
        // From 1450 the next rank is at 1500, 50 points away; the average gain is (15+25)/2 = 20,
        // and 50/20 = 2.5 rounds up to 3 wins.
        assertTrue(seen("chat: ", I18n.t("cmd.goal", 1500, RbwStats.rankOf(1500), 50, 3, 20)));
    }

    @Test
    void tabCompletesAVerb() {
        GuiChat chat = new GuiChat("/lookout fin");
        Minecraft.func_71410_x().func_147108_a(chat);
        // Tab in a chat screen must complete the partial verb "fin" to "finder" and add a trailing
        // space.
        Input.key(Keyboard.KEY_TAB, '\t');
        assertEquals("/lookout finder ", Fields.<GuiTextField>get(chat, "field_146415_a").func_146179_b());
        Minecraft.func_71410_x().func_147108_a(null);
    }
}
