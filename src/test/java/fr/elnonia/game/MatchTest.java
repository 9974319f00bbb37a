/*
 * Plays match situations through Host (sidebar lines, team joins, tab entries, chat, entities,
 * ticks and frames) and checks what the mod draws, says, sends or plays as kept by Record. inGame
 * sets up a running game with Me on Blue and Foe on Red. tabFrame clears Record and then draws one
 * frame with the player-list key held, so its checks see only that frame. Backend, Mojang and
 * Urchin answers come from Lookout.ANSWERS, and several tests add or rewrite entries and then wait
 * with await for the mod's threads to use them. Lookout.join resets the config and the lobby
 * before every test.
 */
package fr.elnonia.game;

import static fr.elnonia.game.Lookout.ANSWERS;
import static fr.elnonia.game.Lookout.CHEATER;
import static fr.elnonia.game.Lookout.DEV;
import static fr.elnonia.game.Lookout.FOE;
import static fr.elnonia.game.Lookout.FOE_KEY;
import static fr.elnonia.game.Lookout.ME;
import static fr.elnonia.game.Lookout.REQUESTS;
import static fr.elnonia.game.Lookout.await;
import static fr.elnonia.game.Lookout.game;
import static fr.elnonia.game.Lookout.seen;
import static fr.elnonia.game.Lookout.statsLoaded;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.tab.Column;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import standin.Fields;
import standin.Host;
import standin.Input;
import standin.Record;

/** The jobs fed by the match itself: chat lines, the tab list, entities, and what the HUD and tab show. */
class MatchTest {

    static final WorldSettings.GameType PLAYING = WorldSettings.GameType.SURVIVAL;
    /**
     * Me and Ally both use this prefix, so both carry the same team prefix.
     */
    static final String BLUE = "\u00a79\u00a7lB \u00a79";

    @BeforeAll
    static void load() throws Exception {
        Lookout.load();
    }

    @BeforeEach
    void join() throws Exception {
        Lookout.join();
    }

    /** A running game: teams on the sidebar, Me on Blue, Foe on Red. */
    static void inGame() {
        // The "Diamond II in 4:12" line is the one timersReadGeneratorsAndTheSidebar expects to
        // see read back as a timer.
        Host.sidebar("BED WARS", "Map: Lighthouse", "Diamond II in 4:12", "R Red: \u2714", "B Blue: \u2714 YOU",
                "www.hypixel.net");
        Host.joinTeam("Me", "blue", BLUE, null);
        Host.joinTeam("Foe", "red", "\u00a7c\u00a7lR \u00a7c", null);
        // One tick lets the mod take in the sidebar and teams before the test acts.
        Host.tick();
    }

    /** One frame with the player-list key held. */
    static void tabFrame() {
        // Cleared first, so assertions on drawn text see only this frame.
        Record.clear();
        Input.hold(Keyboard.KEY_TAB, true);
        Host.frame();
        // Released at once, so a later plain frame draws without the list.
        Input.hold(Keyboard.KEY_TAB, false);
    }

    @Test
    void partyJoiningTogetherIsAlerted() throws Exception {
        Host.sidebar("BED WARS", "Mode: Doubles", "www.hypixel.net");
        Host.tick();
        // Two joins close together are expected to be alerted as one group, named "Ann, Ben", on
        // the tick after the pause.
        Host.chat("Ann has joined (3/8)!");
        Host.chat("Ben has joined (4/8)!");
        Thread.sleep(300);
        Host.tick();
        assertTrue(seen("chat: ", "Ann, Ben"));
        assertTrue(Record.lines().contains("sound: note.pling"));
    }

    @Test
    void inviteAndMentionPlayThePartySoundAsChosen() {
        // An invite plays the party sound, pling here; the ONLINE list naming Me must play
        // nothing.
        Host.chat("[MVP+] Bob has invited you to join their party!");
        assertTrue(Record.lines().contains("sound: note.pling"));
        Record.clear();
        Host.chat("ONLINE: Ann, Me");
        assertFalse(seen("sound: "));
        // Choosing BASS must switch the sound to note.bass for a chat line that names Me.
        game.config().soundPartyId = "BASS";
        Host.chat("Ann: gg Me");
        assertTrue(Record.lines().contains("sound: note.bass"));
        // With the switch off, even an invite plays nothing.
        game.config().soundParty = false;
        Record.clear();
        Host.chat("[MVP+] Bob has invited you to join their party!");
        assertFalse(seen("sound: "));
    }

    @Test
    void partyMembersGetThePartyPanel() throws Exception {
        // The panel's FKDR of 15.00 needs Foe's stats to be loaded first.
        statsLoaded();
        Host.chat("You have joined Foe's party!");
        Host.tick();
        Host.frame();
        assertTrue(seen("text ", "Foe", "FKDR", "15.00"));
        // Leaving the party removes the panel, and Record is cleared so the next frame is checked
        // alone.
        Host.chat("You left the party.");
        Host.tick();
        Record.clear();
        Host.frame();
        assertFalse(seen("text ", "Foe", "FKDR"));
    }

    @Test
    void pregameRostersPaintTheRows() {
        Host.addTab("Bob", Host.offlineUuid("Bob"), null, null, null, 0, PLAYING);
        Host.addTab("Cal", Host.offlineUuid("Cal"), null, null, null, 0, PLAYING);
        // Before the tab has teams, these roster lines must give Bob's row the ally mark and Cal's
        // row the enemy mark.
        Host.chat("Your Team: Bob");
        Host.chat("Enemy Team: Cal");
        Host.tick();
        tabFrame();
        assertTrue(seen("text ", "\u00a7a\u00a7lG", "Bob"));
        assertTrue(seen("text ", "\u00a7c\u00a7lR", "Cal"));
    }

    @Test
    void tagsColumnMarksNicksVerifiedCheatersAndDevelopers() throws Exception {
        UUID nick = UUID.fromString("55555555-5555-4555-8555-555555555555");
        // Inserts a not_found entry for Nicky's key before the closing braces of the stats answer,
        // so Nicky gets no stats.
        ANSWERS.put("POST /v1/players", ANSWERS.get("POST /v1/players").replace("}}}}",
                "}},\"" + nick.toString().replace("-", "") + "\":{\"status\":\"not_found\"}}}"));
        Host.addTab("Nicky", nick, null, null, null, 0, PLAYING);
        // CHEATER matches the "cheatr" key in GET /v1/remote's cheaters only when case is ignored,
        // and DEV carries the DEV badge there.
        Host.addTab(CHEATER, Host.offlineUuid(CHEATER), null, null, null, 0, PLAYING);
        Host.addTab("Devy", DEV, null, null, null, 0, PLAYING);
        // Waits until Nicky is in the lobby and marked as nicked by the not_found answer.
        await(() -> game.findInLobby("Nicky") != null && game.isNicked(game.findInLobby("Nicky")));
        tabFrame();
        assertTrue(seen("text ", "NICK"));
        assertTrue(seen("text ", I18n.t("verified.tag")));
        assertTrue(seen("text ", "\u2726 " + I18n.t("badge.DEV")));
        // The test expects Foe's stats (star 900, fkdr 15) to rate as EXTREME.
        assertTrue(seen("text ", I18n.t("threat.line", "\u00a7c" + I18n.t("threat.EXTREME"))));
        // The mod must have asked POST /v1/users about Foe; until the answer below is added, that
        // path returns 404.
        assertTrue(REQUESTS.stream().anyMatch(r -> r.startsWith("POST /v1/users") && r.contains(FOE_KEY)));
        // The mark above heads follows "Mark Lookout users", as the tab's does.
        ANSWERS.put("POST /v1/users", "{\"users\":[\"" + FOE_KEY + "\"]}");
        // Once the answer lists Foe's key, Foe counts as a Lookout user.
        await(() -> game.isLookoutUser(FOE));
        game.config().userMarks = false;
        assertFalse(game.isLookoutUser(FOE));
        game.config().profileCard = false;
        Host.type("/lookout sc Nicky");
        // A stats check on a nicked player answers in chat with the nicked line.
        assertTrue(seen("chat: ", I18n.t("cmd.sc_nicked", "Nicky")));
    }

    @Test
    void gamesMetTodayAreCountedUnlessTheHintsAreOff() {
        // Mia stays in the tab across two game starts and world changes, so she must be counted as
        // met in 2 games.
        Host.addTab("Mia", Host.offlineUuid("Mia"), null, null, null, 0, PLAYING);
        for (int i = 0; i < 2; i++) {
            Host.chat("Protect your bed and destroy the enemy beds.");
            Host.tick();
            Host.changeWorld();
            Host.sidebar("BED WARS", "Map: Lighthouse", "www.hypixel.net");
            Host.tick();
        }
        tabFrame();
        // The tab shows the count 2 followed by the multiplication sign.
        assertTrue(seen("text ", "\u00a772\u00d7"));
        game.config().sniperHints = false;
        // Called after a config change so that the next tab frame is built again.
        game.tabChanged();
        tabFrame();
        assertFalse(seen("text ", "\u00a772\u00d7"));
    }

    @Test
    void urchinTagsComeOnceAKeyIsSet() throws Exception {
        // Urchin's answer is keyed with its query, in ANSWERS' "METHOD /path?query" form, and
        // added_on is the current time.
        ANSWERS.put("GET /v3/player/tags?player=" + FOE_KEY, "{\"tags\":[{\"tag_type\":\"blatant_cheater\","
                + "\"reason\":\"seen\",\"added_on\":" + System.currentTimeMillis() + "}]}");
        // What the settings' key field does with a typed key.
        game.useUrchinKey("abcdefgh1234");
        await(() -> !game.urchinTags(game.findInLobby("Foe")).isEmpty());
        tabFrame();
        // The Urchin tag must be drawn as a U marker together with its type's name, Blatant.
        assertTrue(seen("text ", "[\u00a7dU\u00a78]", "Blatant"));
        // The key's verdict is stored at Urchin's answer, not at the next one-minute save.
        ProviderKeys keys = Fields.get(game, "keys");
        await(() -> keys.status(ProviderKeys.Provider.URCHIN) == ProviderKeys.Status.OK);
        // The switch and Ranked take the tags away.
        game.config().urchinEnabled = false;
        game.tabChanged();
        tabFrame();
        assertFalse(seen("text ", "Blatant"));
        game.config().urchinEnabled = true;
        // A ranked sidebar title must clear Foe's Urchin tags.
        Host.sidebar("RANKED BED WARS", "www.hypixel.net");
        Host.tick();
        assertTrue(game.urchinTags(game.findInLobby("Foe")).isEmpty());
    }

    @Test
    void pingIsShownInTheColumnAndThePanel() throws Exception {
        // A loopback socket answers the status ping so that SelfPing can measure a time.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket c = server.accept()) {
                        DataInputStream in = new DataInputStream(c.getInputStream());
                        // The handshake and the status request, then a "{}" status; the pong echoes the ping.
                        for (int i = 0; i < 2; i++) in.readFully(new byte[in.read()]);
                        c.getOutputStream().write(new byte[] {4, 0, 2, '{', '}'});
                        byte[] ping = new byte[10];
                        in.readFully(ping);
                        c.getOutputStream().write(ping);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // As a daemon, a thread still blocked in accept cannot keep the JVM alive.
            answer.setDaemon(true);
            answer.start();
            Host.server("localhost:" + server.getLocalPort());
            // Foe's own tab ping, 87, must be shown as it is.
            Host.addTab("Foe", FOE, "red", "\u00a7c", null, 87, PLAYING);
            // Pal's tab entry says 1 ms, as Hypixel's do: the column shows the ping the service shares.
            UUID pal = UUID.fromString("66666666-6666-4666-8666-666666666666");
            ANSWERS.put("POST /v1/pings", "{\"pings\":{\"" + pal.toString().replace("-", "") + "\":134}}");
            Host.addTab("Pal", pal, "red", "\u00a7c", null, 1, PLAYING);
            game.config().pingPanel = true;
            // Lookout.join copies columns back from seed.json, so this added PING column does not
            // reach other tests.
            game.config().columns.add(Column.PING);
            // Waits for both the own ping and Pal's shared 134 from POST /v1/pings.
            await(() -> SelfPing.ms() > 0 && game.findInLobby("Pal").pingMs == 134);
            Record.clear();
            Host.frame();
            // The panel line is the column's label followed by a value in ms.
            assertTrue(seen("text ", I18n.t("column.PING") + " ", " ms"));
            tabFrame();
            assertTrue(seen("text ", "87"));
            assertTrue(seen("text ", "134"));
        }
    }

    @Test
    void rankedLobbyShowsEloInTheTabAndAboveHeads() throws Exception {
        Host.leave();
        Host.tick();
        // Joining this ranked host makes the mod fetch Bob's elo from POST /v1/rbw.
        Host.join("play.compmc.net", "Me", ME);
        Host.joinTeam("Me", "blue", BLUE, null);
        Host.addTab("Bob", Host.offlineUuid("Bob"), "red", "\u00a7c\u00a7lR \u00a7c", null, 0, PLAYING);
        // Bob is also added as an entity, so the tag above his head can carry the elo.
        Host.addPlayer("Bob", Host.offlineUuid("Bob"), 3, 64, 3);
        Host.tick();
        await(() -> game.rbwOf("Bob") != null);
        tabFrame();
        // The tab shows 1234 behind a color code, and the tag above the head reads "[Gold 1234]".
        assertTrue(seen("text ", "\u00a761234"));
        assertTrue(seen("text ", "[Gold 1234]"));
        // With the remote "rbw" switch off, stats fetched before it arrived are not shown.
        RemoteFlags flags = Fields.get(game, "flags");
        Map<String, Boolean> before = Fields.get(flags, "flags");
        // The whole remote flag map is replaced with rbw off; Lookout.join never touches these
        // flags, so the finally block restores the old map.
        Fields.set(flags, "flags", Collections.singletonMap("rbw", Boolean.FALSE));
        try {
            game.tabChanged();
            tabFrame();
            assertFalse(seen("text ", "\u00a761234") || seen("text ", "[Gold 1234]"));
            // Nor in the game-start alert's summary.
            game.config().alertSummary = true;
            Record.clear();
            Host.chat("Protect your bed and destroy the enemy beds.");
            Host.tick();
            assertTrue(seen("chat: ") && !seen("chat: ", "1234"));
        } finally {
            Fields.set(flags, "flags", before);
            game.config().alertSummary = false;
        }
    }

    @Test
    void streamerModeHidesOwnStats() throws Exception {
        // Waits for Me's stats, star 321, from the POST /v1/players answer.
        await(() -> game.knownResult(game.findInLobby("Me")) != null);
        tabFrame();
        assertTrue(seen("text ", "321"));
        // Streamer mode must hide Me's star in the tab and turn a stats check on Me into the
        // hidden-card line.
        game.config().streamerMode = true;
        game.config().profileCard = false;
        game.tabChanged();
        tabFrame();
        assertFalse(seen("text ", "321"));
        Host.type("/lookout sc Me");
        assertTrue(seen("chat: ", I18n.t("card.hidden")));
    }

    @Test
    void sessionPanelCountsBedsAndWins() {
        inGame();
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.chat("BED DESTRUCTION > Red Bed was destroyed by Me!");
        Host.chat("VICTORY");
        Host.frame();
        // One bed broken by Me and one victory must show as the 1/0 pair with a 1 count, and as
        // "Beds 1".
        assertTrue(seen("text ", "\u00a7a1\u00a78/\u00a7c0", "\u00a7f1"));
        assertTrue(seen("text ", "Beds \u00a7f1"));
    }

    @Test
    void timersReadGeneratorsAndTheSidebar() throws Exception {
        inGame();
        // Two armor stands one block apart, a Diamond label above a countdown of 23 seconds, stand
        // in for a generator.
        EntityArmorStand label = Host.addEntity(new EntityArmorStand(Minecraft.func_71410_x().field_71441_e), 2, 66, 0);
        Fields.set(label, "customName", "\u00a7bDiamond");
        EntityArmorStand clock = Host.addEntity(new EntityArmorStand(Minecraft.func_71410_x().field_71441_e), 2, 65, 0);
        Fields.set(clock, "customName", "\u00a7eSpawns in \u00a7c23 \u00a7eseconds");
        // The lines are read again at most every 250 ms.
        Thread.sleep(260);
        Host.frame();
        // The generator timer is drawn as 23s, and the sidebar line feeds the Diamond II 4:12
        // timer.
        assertTrue(seen("text ", "\u25c6", "23s"));
        assertTrue(seen("text ", "Diamond II", "4:12"));
    }

    @Test
    void teamAndUpgradesPanelsFollowTheGame() {
        inGame();
        UUID ally = UUID.fromString("44444444-4444-4444-8444-444444444444");
        Host.addTab("Ally", ally, "blue", BLUE, null, 0, PLAYING);
        Host.addPlayer("Ally", ally, 0, 64, 10);
        // A teammate's purchase line feeds the upgrades panel, and the team panel shows Ally at
        // the expected 10m.
        Host.chat("Ally purchased Reinforced Armor II");
        Host.tick();
        Host.frame();
        assertTrue(seen("text ", "Ally") && seen("text ", "10m"));
        assertTrue(seen("text ", "Reinforced Armor"));
    }

    @Test
    void heightLimitFromChatIsShownSavedAndShared() throws Exception {
        inGame();
        // One chat line must update three places: the drawn height left, the saved heightLimits
        // and a POST to /v1/heights.
        Host.chat("You can't build above y = 100!");
        Host.tick();
        Host.frame();
        assertTrue(seen("text ", "\u00a7a36"));
        assertTrue(game.config().heightLimits.contains("100"));
        await(() -> REQUESTS.stream().anyMatch(r -> r.startsWith("POST /v1/heights") && r.contains("100")));
    }

    @Test
    void enderChestIsRememberedOnThePanel() {
        inGame();
        game.config().enderStyle = "LIST";
        // The ender chest's three diamonds are read while it is open and must stay on the panel as
        // "Diamond x3" after it closes, in the LIST style.
        Host.openChest(3, "Ender Chest", new ItemStack(Items.field_151045_i, 3));
        Host.tick();
        Minecraft.func_71410_x().func_147108_a(null);
        Host.frame();
        assertTrue(seen("text ", "Diamond", "x3"));
    }

    @Test
    void healthDiffComparesWithWhoHitUs() throws Exception {
        inGame();
        EntityOtherPlayerMP foe = Host.addPlayer("Foe", FOE, 0, 64, 2);
        // Foe is set to 10 health, and the test expects a difference of +5 against the player.
        Fields.set(foe, "health", 10f);
        Minecraft.func_71410_x().field_71439_g.field_70737_aN = 10;
        Host.tick();
        Host.frame();
        // The second frame, 60 ms after the first, is the one expected to show +5.
        Thread.sleep(60);
        Host.frame();
        assertTrue(seen("text ", "+5"));
    }

    @Test
    void notificationsCanGoToToasts() throws Exception {
        inGame();
        // With info notices set to TOAST, the recap must leave chat and appear as a toast.
        game.config().notifyInfo = "TOAST";
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.chat("BED DESTRUCTION > Red Bed was destroyed by Foe!");
        Host.chat("VICTORY");
        assertFalse(seen("chat: ", "(Foe)"));
        // Toasts fade in.
        Thread.sleep(100);
        Host.frame();
        assertTrue(seen("text ", "(Foe)"));
    }

    @Test
    void flaggerFlagsMovingFastWhileUsingAnItem() {
        inGame();
        EntityOtherPlayerMP foe = Host.addPlayer("Foe", FOE, 0, 64, 2);
        // Foe uses an item while moving 0.25 blocks a tick on the ground for 45 ticks, which must
        // be flagged with a clickable report.
        Fields.set(foe, "itemInUse", new ItemStack(Items.field_151121_aF));
        foe.field_70122_E = true;
        for (int i = 0; i < 45; i++) {
            foe.field_70161_v += 0.25;
            Host.tick();
        }
        // Clicking the flag line runs the report command with the noslow flag.
        assertTrue(seen("chat: ", "Foe", "[click: RUN_COMMAND /lookout report Foe flag:noslow]"));
        assertTrue(Record.lines().contains("sound: note.pling"));
        // At the next game start, the flagged player is listed again with the NoSlow mark.
        Host.chat("Protect your bed and destroy the enemy beds.");
        Host.tick();
        assertTrue(seen("chat: ", "\u00a76\u2691 \u00a7lNoSlow \u00a7r\u00a7fFoe"));
    }
}
