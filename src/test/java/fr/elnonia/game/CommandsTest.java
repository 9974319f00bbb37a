/*
 * Drives typed /lookout verbs through Host.type against the mod that Lookout.load starts once per
 * JVM, and checks the recorded chat lines or the requests that reached the local HTTP server.
 * Lookout.join runs before each test, so every test starts from a freshly joined Bed Wars lobby
 * with the seed settings and an empty Record. Answers from the server come on other threads, so
 * those checks go through await, which ticks until they hold.
 */
package fr.elnonia.game;

import static fr.elnonia.game.Lookout.ANSWERS;
import static fr.elnonia.game.Lookout.REQUESTS;
import static fr.elnonia.game.Lookout.await;
import static fr.elnonia.game.Lookout.game;
import static fr.elnonia.game.Lookout.seen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.update.WhatsNew;

import java.util.List;

import net.minecraft.world.WorldSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fields;
import standin.Host;
import standin.Record;

/** The typed "/lookout" verbs that answer in chat or reach the backend. */
class CommandsTest {

    @BeforeAll
    static void load() throws Exception {
        // Lookout.load returns at once when the game already exists, so later test classes reuse
        // the same mod.
        Lookout.load();
    }

    @BeforeEach
    void join() throws Exception {
        Lookout.join();
    }

    @Test
    void discordOpensAsALinkWithoutABrowser() {
        Host.type("/lookout discord");
        assertTrue(seen("chat: ", "[click: OPEN_URL " + Links.DISCORD + "]"));
    }

    @Test
    void whatsNewListsTheReleaseAndUpdateNamesTheLatest() throws Exception {
        Host.type("/lookout new");
        assertTrue(seen("chat: ", I18n.t(WhatsNew.forVersion(LookoutGame.VERSION).get(0).text)));
        // Before the mod is active the latest version is not known yet: it is asked for.
        Fields.set(Fields.get(game, "flags"), "latest", null);
        Host.type("/lookout update");
        // 9.9.9 is the latest version in the GET /v1/remote answer, and the reply must name it on
        // the same line as the running version.
        await(() -> seen("chat: ", "9.9.9", LookoutGame.VERSION));
        assertTrue(seen("chat: ", "[click: OPEN_URL " + Links.WEBSITE + "]"));
    }

    @Test
    void debugPrintsTheServerState() {
        Host.type("/lookout debug");
        // seen requires every part on one line, so all three values must share a single debug
        // line.
        assertTrue(seen("chat: ", "localhost", "true", "BEDWARS"));
        assertTrue(seen("chat: ", I18n.t("cmd.debug_saved")));
    }

    @Test
    void bugGoesToTheBackendWithDiagnostics() throws Exception {
        // Without this entry the local server answers the bug report with a 404.
        ANSWERS.put("POST /v1/bugs", "{\"status\":\"ok\"}");
        Host.type("/lookout bug the tab flickers");
        await(() -> seen("chat: ", I18n.t("cmd.bug_sent")));
        // REQUESTS keeps method, path and body together, so both the typed text and the mode must
        // be in the posted body.
        assertTrue(REQUESTS.stream().anyMatch(r -> r.startsWith("POST /v1/bugs")
                && r.contains("the tab flickers") && r.contains("BEDWARS")));
    }

    @Test
    void rushPutsStandingBedsFirst() {
        // Gray is '7' on the sidebar and '8' in the tab; White is a team like the others.
        Host.sidebar("BED WARS", "R Red: \u2714", "B Blue: \u2714 YOU", "S Gray: \u2718", "W White: \u2714",
                "www.hypixel.net");
        Host.joinTeam("Me", "blue", "\u00a79\u00a7lB \u00a79", null);
        Host.addTab("Gil", Host.offlineUuid("Gil"), "gray", "\u00a78\u00a7lS \u00a78", null, 0,
                WorldSettings.GameType.SURVIVAL);
        Host.addTab("Wes", Host.offlineUuid("Wes"), "white", "\u00a7f\u00a7lW \u00a7f", null, 0,
                WorldSettings.GameType.SURVIVAL);
        Host.joinTeam("Foe", "red", "\u00a7c\u00a7lR \u00a7c", null);
        Host.tick();
        Host.type("/lookout rush");
        // Index 1 must be White and index 3 Gray: a team whose bed still stands comes before the
        // one whose bed is gone.
        List<String> chat = Record.lines("chat: ");
        assertTrue(chat.size() == 4 && chat.get(1).contains("White") && chat.get(3).contains("Gray"), chat.toString());
    }

    @Test
    void winrateAveragesTheEnemiesElo() throws Exception {
        Host.joinTeam("Me", "blue", "\u00a79\u00a7lB \u00a79", null);
        Host.addTab("Bob", Host.offlineUuid("Bob"), "red", "\u00a7c\u00a7lR \u00a7c", null, 0,
                WorldSettings.GameType.SURVIVAL);
        Host.tick();
        Host.type("/lookout winrate");
        // Bob is the only enemy and his elo in the POST /v1/rbw answer is 1234, so the average is
        // 1234.
        await(() -> seen("chat: ", "1234"));
    }
}
