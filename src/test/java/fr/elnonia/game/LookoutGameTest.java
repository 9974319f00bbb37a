package fr.elnonia.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.forge.LookoutMod;
import fr.elnonia.game.gui.CleanFont;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;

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

    static final UUID ME = UUID.fromString("11111111-1111-4111-8111-111111111111");
    static final UUID FOE = UUID.fromString("22222222-2222-4222-8222-222222222222");
    static final String FOE_KEY = FOE.toString().replace("-", "");
    /** The backend's answers: "METHOD /path" -> JSON; anything else is a 404. */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<String, String>();
    static File dir;
    static LookoutGame game;

    @BeforeAll
    static void load() throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", ex -> {
            String body = ANSWERS.get(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        backend.start();
        String base = "http://localhost:" + backend.getAddress().getPort();
        System.setProperty("lookout.api", base);
        System.setProperty("lookout.mojang", base);
        dir = Files.createTempDirectory("lookout-game").toFile();
        // The game log goes to the data directory under the home, here a temporary one.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        new File(dir, "lookout").mkdirs();
        Files.write(new File(dir, "lookout/lookout.json").toPath(),
                "{\"wizardDone\":true,\"linkStepSeen\":true,\"cleanFont\":false}".getBytes(StandardCharsets.UTF_8));
        ANSWERS.put("POST /v1/players", "{\"players\":{\"" + FOE_KEY + "\":{\"status\":\"ok\",\"stats\":"
                + "{\"name\":\"Foe\",\"star\":900,\"fkdr\":15.0,\"wlr\":9.0,\"finalKills\":4200,\"wins\":777}}}}");
        ANSWERS.put("POST /v1/rbw", "{\"players\":{\"bob\":{\"elo\":1234,\"rank\":\"Gold\"},"
                + "\"me\":{\"elo\":1450,\"rank\":\"Diamond\",\"recentGames\":"
                + "[{\"gameId\":\"RBW-1\",\"eloDiff\":15},{\"gameId\":\"RBW-2\",\"eloDiff\":25}]}}}");
        ANSWERS.put("GET /users/profiles/minecraft/Foe", "{\"id\":\"" + FOE_KEY + "\",\"name\":\"Foe\"}");
        LookoutMod mod = new LookoutMod();
        Host.loadMod(mod, dir);
        game = Fields.get(mod, "game");
        System.setProperty("user.home", home);
        CleanFont.enabled = false;
    }

    @BeforeEach
    void join() {
        Host.leave();
        Host.tick();
        Host.join("localhost", "Me", ME);
        Host.sidebar("BED WARS", "Map: Lighthouse", "www.hypixel.net");
        Host.addTab("Foe", FOE, "red", "\u00a7c", null, 0, WorldSettings.GameType.SURVIVAL);
        Host.tick();
        Record.clear();
    }

    static boolean seen(String prefix, String... parts) {
        for (String line : Record.lines(prefix)) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (all) return true;
        }
        return false;
    }

    /** Ticks until the condition holds (the backend answers on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Host.tick();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void statsLoaded() throws InterruptedException {
        await(() -> {
            PlayerResult r = game.knownResult(game.findInLobby("Foe"));
            return r != null && r.isOk();
        });
    }

    @Test
    void shortcutQueuesTheMode() {
        Host.type("/2s");
        assertTrue(Record.lines().contains("send: /play bedwars_eight_two"));
    }

    @Test
    void helpPointsToTheCommandList() {
        Host.type("/lookout whatever");
        assertTrue(seen("chat: ", "/lookout commands"));
    }

    @Test
    void tagIsStoredListedAndRemoved() throws Exception {
        Host.type("/lookout tag Bob sniper met at spawn");
        Host.type("/lookout tags");
        assertTrue(seen("chat: ", "Bob", "met at spawn", "/lookout sc Bob"));
        File tags = new File(dir, "lookout/tags.json");
        assertTrue(new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8).contains("Bob"));
        Host.type("/lookout untag Bob");
        assertFalse(new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8).contains("Bob"));
    }

    @Test
    void cheaterTagIsRefusedWithAReportLink() {
        Host.type("/lookout tag Bob cheater");
        assertTrue(seen("chat: ", "/lookout report Bob"));
    }

    @Test
    void statsCheckShowsTheCardOrAChatLine() throws Exception {
        Host.type("/lookout sc Foe");
        assertFalse(seen("screen: "));
        Host.tick();
        assertTrue(seen("screen: ProfileCardScreen"));
        game.config().profileCard = false;
        Host.type("/lookout sc Foe");
        await(() -> seen("chat: ", "Foe", "FKDR", "15.00"));
        game.config().profileCard = true;
    }

    @ParameterizedTest
    @CsvSource({"lb,LeaderboardScreen", "finder,CheaterFinderScreen", "layout,EditLayoutScreen",
        "link,WizardScreen", "tour,SettingsScreen", "report Foe,LinkFirstScreen", "reportwho,LinkFirstScreen"})
    void commandOpensItsScreenOnTheNextTick(String command, String screen) {
        ANSWERS.put("GET /v1/linked", "{\"linked\":false}");
        Host.type("/lookout " + command);
        assertFalse(seen("screen: "));
        Host.tick();
        assertTrue(seen("screen: " + screen));
    }

    @Test
    void flaggerCanBeTurnedOff() {
        Host.type("/lookout flagger off");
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
        await(() -> Record.lines().contains("send: /locraw"));
        Host.chat("{\"server\":\"mini1A\",\"gametype\":\"BEDWARS\",\"mode\":\"BEDWARS_EIGHT_TWO\"}");
        assertFalse(seen("chat: "));
        assertEquals("Doubles", game.modeName());
    }

    @Test
    void unknownServerGetsNothing() {
        Host.leave();
        Host.tick();
        Host.join("play.example.org", "Me", ME);
        for (int i = 0; i < 25; i++) Host.tick();
        assertFalse(Record.lines().contains("send: /locraw"));
    }

    @Test
    void gameStartAlertsAboutAHighThreat() throws Exception {
        statsLoaded();
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.tick();
        assertTrue(seen("chat: ", "Foe", "15.0"));
    }

    @Test
    void chatCleanerHidesWatchdogLines() {
        game.config().cleanAnnouncements = true;
        Host.chat("\u00a7c[WATCHDOG ANNOUNCEMENT]");
        Host.chat("hello");
        assertEquals(1, Record.lines("chat: ").size());
        game.config().cleanAnnouncements = false;
    }

    @Test
    void rankedChatShowsTheElo() throws Exception {
        Host.chat("\u00a76[Gold] \u00a7fBob\u00a77: hi");
        await(() -> game.rbwStateOf("Bob") == RbwRepository.State.OK);
        Record.clear();
        Host.chat("\u00a76[Gold] \u00a7fBob\u00a77: hi");
        assertTrue(seen("chat: ", "[1234]", "Bob"));
        assertFalse(seen("chat: ", "[Gold]"));
    }

    @Test
    void autoMessageIsSentBeforeTheStart() {
        game.config().autoMessage = "/gl hf";
        Host.chat("\u00a7eThe game starts in \u00a7c3 \u00a7eseconds!");
        game.config().autoMessage = "";
        assertTrue(Record.lines().contains("send: gl hf"));
    }

    @Test
    void sessionCountsFinalsUntilReset() {
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.chat("Foe was killed by Me. FINAL KILL!");
        Host.frame();
        assertTrue(seen("text ", "(\u00a7f1\u00a78/\u00a7f0\u00a78)"));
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
        assertTrue(seen("chat: ", "0:00", "(Foe)"));
    }

    @Test
    void partyCallGoesToPartyChat() {
        Host.chat("You have joined Bob's party!");
        Host.type("/lookout call defend");
        assertTrue(seen("send: /pc Lookout \u00bb "));
    }

    @Test
    void tabListReplacesTheVanillaOne() throws Exception {
        statsLoaded();
        Input.hold(Keyboard.KEY_TAB, true);
        Host.frame();
        Input.hold(Keyboard.KEY_TAB, false);
        assertTrue(seen("text ", "Foe"));
    }

    @Test
    void shopClickIsSentAtOnce() {
        game.config().noShopDelay = true;
        Host.openChest(7, "Quick Buy", new ItemStack(Blocks.field_150325_L, 16));
        Host.hoverSlot(0);
        Input.click(10, 10, 0);
        game.config().noShopDelay = false;
        assertTrue(seen("packet: "));
    }

    @Test
    void pinnedPlayersAreListed() {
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
        Host.type("/lookout profile delete Mine");
    }

    @Test
    void goalCountsTheWinsToTheNextRank() throws Exception {
        await(() -> game.rbwOf("Me") != null);
        Host.type("/lookout goal");
        assertTrue(seen("chat: ", I18n.t("cmd.goal", 1500, RbwStats.rankOf(1500), 50, 3, 20)));
    }

    @Test
    void tabCompletesAVerb() {
        GuiChat chat = new GuiChat("/lookout fin");
        Minecraft.func_71410_x().func_147108_a(chat);
        Input.key(Keyboard.KEY_TAB, '\t');
        assertEquals("/lookout finder ", Fields.<GuiTextField>get(chat, "field_146415_a").func_146179_b());
        Minecraft.func_71410_x().func_147108_a(null);
    }
}
