/*
 * Checks three caching repositories on top of a FakeHttp whose scripted answer can be swapped
 * during a test. StatsRepository fetches lobby stats in batches and checks unavailable players
 * with the Mojang name lookup, RbwRepository fetches ranked data by name, and UrchinRepository
 * fetches tags that need a key. Each repository gets Runnable::run so that work runs on the
 * calling thread, and a clock that reads the now array, so the tests move time by hand and check
 * results right after request.
 */
package fr.elnonia.core.lobby;

import fr.elnonia.core.api.FakeHttp;
import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.tags.UrchinApi;
import fr.elnonia.core.tags.UrchinRepository;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static fr.elnonia.core.api.FakeHttp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoriesTest {

    /**
     * A one-element array, so the clock lambdas read a value the tests advance.
     */
    private final long[] now = {1_000_000L};

    private static LobbyPlayer player(int i) {
        // A distinct UUID per index, with name P plus the index; player 1 is looked up later as
        // p1.
        return new LobbyPlayer(new UUID(0x4000L, i), "P" + i, 'c', "", 0, false, false);
    }

    private static String ok(String key) {
        // One ok entry with star 10 under the given key.
        return "\"" + key + "\":{\"status\":\"ok\",\"stats\":{\"star\":10}}";
    }

    @Test
    void statsAreBatchedBySixteenAndCachedUntilTheirTtl() {
        // Answers every uuid asked for.
        FakeHttp http = new FakeHttp((url, body) -> {
            List<String> players = new ArrayList<String>();
            // The regex removes everything up to '[', everything from ']' on and all quotes, so
            // ...["a","b"]... yields the keys a and b.
            for (String key : body.replaceAll(".*\\[|\\].*|\"", "").split(",")) players.add(ok(key));
            return answer(200, "{\"players\":{" + String.join(",", players) + "}}");
        });
        StatsRepository repo = new StatsRepository(new LookoutApi(http), new MojangNames(http), Runnable::run, () -> now[0]);
        List<LobbyPlayer> lobby = new ArrayList<LobbyPlayer>();
        for (int i = 0; i < 40; i++) lobby.add(player(i));

        // 40 players go out as 16 + 16 + 8.
        repo.request(lobby);
        assertEquals(3, http.sent.size());
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) sizes[i] = http.sent.get(i).split(",").length;
        assertEquals(Arrays.asList(16, 16, 8), Arrays.asList(sizes[0], sizes[1], sizes[2]));
        assertTrue(repo.result(lobby.get(39).uuid).isOk());

        // A cached result stays valid through exactly CLIENT_TTL_MS. One ms later all 40 are
        // fetched again in three more calls.
        now[0] += StatsRepository.CLIENT_TTL_MS;
        repo.request(lobby);
        assertEquals(3, http.sent.size());
        now[0] += 1;
        repo.request(lobby);
        assertEquals(6, http.sent.size());
    }

    @Test
    void failuresBackOffKeepOldStatsAndAskMojang() {
        FakeHttp http = new FakeHttp((url, body) -> answer(429, ""));
        StatsRepository repo = new StatsRepository(new LookoutApi(http), new MojangNames(http), Runnable::run, () -> now[0]);
        List<LobbyPlayer> bob = Collections.singletonList(player(1));

        repo.request(bob);
        // A 429 answer is reported as rate_limited.
        assertEquals("rate_limited", repo.result(bob.get(0).uuid).reason);
        // An unavailable player is checked on Mojang, and a retry waits 15 s, then 30 s.
        http.script = (url, body) -> url.contains("/users/profiles/minecraft/")
                ? answer(204, "") : answer(500, "");
        // The wait is exclusive: at exactly 15 000 ms no stats call is made, and 1 ms later one
        // goes out.
        now[0] += 15_000;
        repo.request(bob);
        assertEquals(1, count(http, "/v1/players"));
        // The 204 from the profile lookup means the name has no account, so exists is false.
        assertFalse(repo.mojang("p1").exists);
        now[0] += 1;
        repo.request(bob);
        assertEquals(2, count(http, "/v1/players"));
        // After the second failure the wait doubles to 30 s, with the same exclusive edge.
        now[0] += 30_000;
        repo.request(bob);
        assertEquals(2, count(http, "/v1/players"));
        now[0] += 1;
        repo.request(bob);
        assertEquals(3, count(http, "/v1/players"));

        // A good result survives a later failure.
        String key = StatsRepository.key(bob.get(0).uuid);
        http.script = (url, body) -> answer(200, "{\"players\":{" + ok(key) + "}}");
        // After a third failure the wait would be 60 s, so 60 001 ms passes it.
        now[0] += 60_001;
        repo.request(bob);
        http.script = (url, body) -> answer(500, "");
        // Past the TTL the player is fetched again, and the 500 must not replace the good stats.
        now[0] += StatsRepository.CLIENT_TTL_MS + 1;
        repo.request(bob);
        assertTrue(repo.result(bob.get(0).uuid).isOk());
    }

    private static long count(FakeHttp http, String path) {
        // Counts only sent requests containing the path, since name lookups go through the same
        // FakeHttp.
        return http.sent.stream().filter(s -> s.contains(path)).count();
    }

    @Test
    void rbwKeepsAnswersByLowercaseNameAndRetriesMissingOnes() {
        FakeHttp http = new FakeHttp((url, body) -> answer(200,
                "{\"players\":{\"bob\":{\"elo\":1500,\"rank\":\"Diamond\"},\"alice\":null}}"));
        RbwRepository repo = new RbwRepository(new LookoutApi(http), Runnable::run, () -> now[0]);
        List<String> names = new ArrayList<String>(Arrays.asList("Bob", "Alice", "Carl"));
        // 17 names in all, more than one batch holds.
        for (int i = 0; i < 14; i++) names.add("X" + i);

        repo.request(names);
        // The first body holds 16 names, Bob, Alice, Carl and X0 to X12, so X13 is left out.
        assertTrue(http.sent.get(0).contains("\"X12\"") && !http.sent.get(0).contains("\"X13\""));
        // Answers are kept by lower-case name, so BOB finds bob.
        assertEquals(1500, repo.get("BOB").elo);
        // A null entry means never played, and a name the answer leaves out stays LOADING.
        assertEquals(RbwRepository.State.NEVER_PLAYED, repo.state("alice"));
        assertEquals(RbwRepository.State.LOADING, repo.state("Carl"));

        // A missing name is retried only after 15 s, so nothing is sent at 14 999 ms.
        now[0] += 14_999;
        repo.request(Collections.singletonList("Carl"));
        assertEquals(1, http.sent.size());
        now[0] += 1;
        http.script = (url, body) -> answer(500, "");
        repo.request(Arrays.asList("Carl", "Alice"));
        assertEquals(2, http.sent.size());
        // Alice already has an answer, so only Carl is asked again.
        assertFalse(http.sent.get(1).contains("Alice"));
    }

    @Test
    void urchinCachesPerKeyAndStopsOnARefusedKey() {
        FakeHttp http = new FakeHttp((url, body) -> answer(200,
                "{\"tags\":[{\"tag_type\":\"sniper\",\"reason\":\"\",\"added_on\":1700000000}]}"));
        UrchinRepository repo = new UrchinRepository(new UrchinApi(http), Runnable::run, () -> now[0]);
        // A hyphenated uuid, which the request URL carries without hyphens.
        List<String> uuid = Collections.singletonList("123e4567-e89b-12d3-a456-426614174000");

        // With no key set, request sends nothing.
        repo.request(uuid);
        assertTrue(http.sent.isEmpty());
        repo.useKey(" key-12345 ");
        repo.request(uuid);
        assertTrue(http.sent.get(0).contains("/v3/player/tags?player=123e4567e89b12d3a456426614174000"));
        // added_on is in seconds and addedOn in ms.
        assertEquals(1_700_000_000_000L, repo.tags(uuid.get(0)).get(0).addedOn);
        // The tags are cached, so a second request sends nothing.
        repo.request(uuid);
        assertEquals(1, http.sent.size());

        http.script = (url, body) -> answer(403, "");
        repo.useKey("other-key");
        // Tags are cached per key, so changing the key empties them.
        assertTrue(repo.tags(uuid.get(0)).isEmpty());
        // A 403 marks the key refused and disables lookups, so the next request sends nothing.
        repo.request(uuid);
        assertTrue(repo.keyRefused());
        assertFalse(repo.enabled());
        repo.request(uuid);
        assertEquals(2, http.sent.size());

        // The refused key was replaced while its lookup was out: the new key stays in use.
        http.script = (url, body) -> {
            // The key changes while the call is out, so the 401 that comes back belongs to bad-key
            // and must not disable good-key.
            repo.useKey("good-key");
            return answer(401, "");
        };
        repo.useKey("bad-key");
        repo.request(uuid);
        assertTrue(repo.enabled());
    }
}
