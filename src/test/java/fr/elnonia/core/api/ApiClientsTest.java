/*
 * Drives LookoutApi and MojangNames through FakeHttp. Each test scripts the answers and reads back
 * the requests recorded in http.sent. The tests pin how every call turns status codes, malformed
 * bodies and IOExceptions into results: players marks each asked key unavailable with a reason,
 * most other calls return null or empty values, and MojangNames tells a taken name, a free name
 * and an unknown answer apart. Reassigning http.script during a test lets one client face several
 * answers in turn.
 */
package fr.elnonia.core.api;

import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static fr.elnonia.core.api.FakeHttp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiClientsTest {

    @Test
    void playersReadsTheAnswerAndTurnsEveryFailureIntoUnavailableKeys() {
        // The scripted answer covers aa and bb only; cc is asked for but never answered.
        FakeHttp http = new FakeHttp((url, body) -> answer(200, "{\"players\":{"
                + "\"aa\":{\"status\":\"ok\",\"stats\":{\"name\":\"Bob\",\"star\":120,\"fkdr\":2.5}},"
                + "\"bb\":{\"status\":\"not_found\"}}}"));
        Map<String, PlayerResult> r = new LookoutApi(http).players(Arrays.asList("aa", "bb", "cc"));
        assertTrue(http.sent.get(0).startsWith("POST "));
        // The request body lists the uuids in the order they were passed.
        assertTrue(http.sent.get(0).endsWith("/v1/players {\"uuids\":[\"aa\",\"bb\",\"cc\"]}"));
        assertTrue(r.get("aa").isOk());
        assertEquals(120, r.get("aa").stats.star);
        // A stat missing from the answer, here winstreak, stays null rather than becoming zero.
        assertNull(r.get("aa").stats.winstreak);
        assertTrue(r.get("bb").isNotFound());
        // A key the answer leaves out stays absent, to be asked again later.
        assertFalse(r.containsKey("cc"));

        // Each pair is a status and the reason every key must carry: 429, 500, a 200 whose body is
        // not JSON, and -1, which makes the script throw instead of answering.
        Object[][] failures = {{429, "rate_limited"}, {500, "http_500"}, {200, "bad_answer"}, {-1, "unreachable"}};
        for (Object[] f : failures) {
            int status = (Integer) f[0];
            // status is a new effectively final local on each pass, so each lambda keeps its own
            // value.
            http.script = (url, body) -> {
                if (status < 0) throw new IOException("down");
                return answer(status, status == 200 ? "<html>" : "");
            };
            Map<String, PlayerResult> failed = new LookoutApi(http).players(Arrays.asList("aa", "bb"));
            // On failure every asked key is present, unlike the missing cc above.
            assertEquals(2, failed.size());
            for (PlayerResult p : failed.values()) {
                assertEquals(PlayerResult.UNAVAILABLE, p.status);
                assertEquals(f[1], p.reason);
            }
        }
    }

    @Test
    void otherCallsReadTheirAnswersAndReportFailureAsDocumented() {
        // The answer key Bob is read back as bob, and alice's null entry is kept as a key with a
        // null value.
        FakeHttp http = new FakeHttp((url, body) -> answer(200,
                "{\"players\":{\"Bob\":{\"elo\":1510,\"rank\":\"Diamond\"},\"alice\":null}}"));
        LookoutApi api = new LookoutApi(http);
        Map<String, RbwStats> rbw = api.rbw(Arrays.asList("Bob", "Alice"));
        assertEquals(1510, rbw.get("bob").elo);
        assertTrue(rbw.containsKey("alice"));
        assertNull(rbw.get("alice"));

        http.script = (url, body) -> answer(400, "{\"status\":\"bad_note\"}");
        // A 400 answer with a status field makes report return that field's text.
        assertEquals("bad_note", api.report("aa", "Me", "Bob", Collections.singletonList("reach"),
                "replay", "bw-1", "", "hit from far", ""));

        // An own ping not measured yet is left out of the shared ones.
        http.script = (url, body) -> answer(200, "{\"pings\":{\"bb\":87}}");
        // Shared pings come back as Integer values keyed by the other uuid.
        assertEquals(Integer.valueOf(87), api.pings("aa", -1, Collections.singletonList("bb")).get("bb"));
        assertFalse(http.sent.get(http.sent.size() - 1).contains("\"ms\""));

        // After a 500 answer, pings gives an empty map, the lookups give null, and remote gives
        // empty collections with no latest.
        http.script = (url, body) -> answer(500, "oops");
        assertTrue(api.pings("aa", 40, Collections.singletonList("bb")).isEmpty());
        assertNull(api.rbw(Collections.singletonList("Bob")));
        assertNull(api.lookoutUsers(Collections.singletonList("aa")));
        assertNull(api.leaderboards());
        assertNull(api.linked("aa", "Me"));
        LookoutApi.Remote remote = api.remote();
        assertTrue(remote.flags.isEmpty() && remote.badges.isEmpty() && remote.cheaters.isEmpty());
        assertNull(remote.latest);

        http.script = (url, body) -> {
            throw new IOException("down");
        };
        // An IOException makes bug return "failed" and remote return empty heights; neither
        // throws.
        assertEquals("failed", api.bug("aa", "Me", "text", "diag"));
        assertTrue(api.remote().heights.isEmpty());
    }

    @Test
    void mojangTellsTakenFreeAndUnknownApart() {
        FakeHttp http = new FakeHttp((url, body) -> answer(200,
                "{\"id\":\"123e4567e89b12d3a456426614174000\",\"name\":\"Bob\"}"));
        MojangNames names = new MojangNames(http);
        NickDetector.MojangCheck taken = names.check("Bob");
        assertTrue(taken.exists);
        assertEquals(UUID.fromString("123e4567-e89b-12d3-a456-426614174000"), taken.uuid);
        // The name is sent at the end of the profile path.
        assertTrue(http.sent.get(0).endsWith("/users/profiles/minecraft/Bob"));

        // 204 and 404 both mean the name is free: exists is false and no uuid is set.
        for (int status : new int[] {204, 404}) {
            http.script = (url, body) -> answer(status, "");
            NickDetector.MojangCheck free = names.check("Bob");
            assertFalse(free.exists);
            assertNull(free.uuid);
        }
        http.script = (url, body) -> answer(429, "");
        // A rate limit or a transport error gives null, meaning unknown, which is kept distinct
        // from free.
        assertNull(names.check("Bob"));
        http.script = (url, body) -> {
            throw new IOException("down");
        };
        assertNull(names.check("Bob"));
    }
}
