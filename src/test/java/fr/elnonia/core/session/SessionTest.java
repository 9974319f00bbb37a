/*
 * Drives SessionTracker with lines parsed by BedwarsChatParser for player "Me", using a hand-set
 * clock in now[0] so elapsed time is exact. The tests check that events count only inside a game
 * and not while paused, how wins, losses and streaks settle, and that MonthlyStats counts from a
 * per-month baseline that survives saving and reloading.
 */
package fr.elnonia.core.session;

import fr.elnonia.core.chat.BedwarsChatParser;
import fr.elnonia.core.stats.BedwarsStats;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionTest {

    private static final String START = "Protect your bed and destroy the enemy beds.";
    private static final String MY_FINAL = "Me was shot by Bob. FINAL KILL!";

    @TempDir
    File dir;

    /**
     * A one-element array, so the clock lambda reads whatever the test last wrote.
     */
    private final long[] now = {1_000};
    private final SessionTracker tracker = new SessionTracker(() -> now[0]);
    private final BedwarsChatParser parser = new BedwarsChatParser();

    private String ownTeam;

    /**
     * Reads ownTeam on each call, so changing the field between lines changes which eliminations
     * count as ours.
     */
    private void feed(String line) {
        tracker.accept(parser.parse(line), "Me", ownTeam);
    }

    private String record() {
        SessionTracker.Snapshot s = tracker.snapshot();
        return s.wins + "/" + s.losses + "/" + s.winstreak + "/" + s.bestStreak;
    }

    @Test
    void onlyInGameEventsCountAndTheClockStartsAtTheFirstGame() {
        // No game has started yet, so this final kill is dropped and the clock does not begin.
        feed("Bob was shot by Me. FINAL KILL!");
        now[0] = 5_000;
        feed(START);
        // Counts need the exact name: the bed line ending in Mee is not counted.
        for (String line : new String[] {"Bob was shot by Me. FINAL KILL!", "Bob was shot by Me.", "Me fell by Bob.",
                "BED DESTRUCTION > Red Bed was iced by Me!", "BED DESTRUCTION > Red Bed was iced by Mee!"}) {
            feed(line);
        }
        now[0] = 30_000;
        feed(START);
        // The final kill fed while paused is not counted, so finalKills stays 1.
        tracker.setPaused(true);
        feed("Bob was shot by Me. FINAL KILL!");
        tracker.setPaused(false);
        now[0] = 65_000;
        SessionTracker.Snapshot s = tracker.snapshot();
        // The clock ran from the first start at 5000 to 65000, giving 60000.
        assertEquals(60_000, s.playedMillis);
        assertEquals("1 1 1 1 0", s.finalKills + " " + s.kills + " " + s.deaths + " " + s.bedsBroken + " "
                + s.finalDeaths);
    }

    @Test
    void aGameIsLostByItsOwnTeamOutOrAnOpenResultAndWonOnlyByAVictory() {
        String redOut = "TEAM ELIMINATED > Red Team has been eliminated!";
        feed(START);
        ownTeam = "Blue";
        // The own team Blue is not Red, so this elimination changes nothing.
        feed(redOut);
        assertEquals("0/0/0/0", record());
        ownTeam = "red";
        // The team name matches without regard to case, and a second elimination in the same game
        // adds no second loss.
        feed(redOut);
        feed(redOut);
        ownTeam = null;
        assertEquals("0/1/0/0", record());
        feed(START);
        feed("VICTORY");
        feed(START);
        // DEFEAT alone leaves the result open; the win experience line that follows settles it as
        // a win, making two wins in a row.
        feed("DEFEAT");
        feed("+25 Bed Wars Experience (Win)");
        assertEquals("2/1/2/2", record());
        // An open result is settled as a loss by the next game or by leaving.
        feed(START);
        feed("1st Killer - Bob - 5");
        feed(START);
        assertEquals("2/2/0/2", record());
        // Without the own team, an elimination up to 3 s after our final death is ours.
        feed(MY_FINAL);
        now[0] += 3_000;
        feed(redOut);
        assertEquals("2/3/0/2", record());
        feed(START);
        feed(MY_FINAL);
        now[0] += 3_001;
        // 3001 ms is past the window, so this elimination is not ours and the game stays open
        // until leftGame settles it as a loss.
        feed(redOut);
        assertEquals("2/3/0/2", record());
        tracker.leftGame();
        assertEquals("2/4/0/2", record());
        feed(START);
        // Leaving a game with no result and no own final death adds nothing.
        tracker.leftGame();
        assertEquals("2/4/0/2", record());
        feed(START);
        feed("DEFEAT");
        tracker.leftGame();
        feed(START);
        feed(MY_FINAL);
        feed(START);
        // The DEFEAT settled by leaving and the open game after our final death both end as
        // losses, reaching six.
        assertEquals("2/6/0/2", record());
    }

    private static BedwarsStats bw(int finals, int finalDeaths, int wins, int losses) {
        BedwarsStats s = new BedwarsStats();
        s.finalKills = finals;
        s.finalDeaths = finalDeaths;
        s.wins = wins;
        s.losses = losses;
        return s;
    }

    @Test
    void monthlyStatsCountFromTheMonthsFirstUpdateAndSurviveTheFile() throws IOException {
        File file = new File(dir, "sub/monthly.json");
        MonthlyStats m = MonthlyStats.load(file);
        // The first update only sets the month's baseline and reports a change; an identical
        // update returns false.
        assertTrue(m.update(bw(100, 50, 20, 10), "2024-05"));
        assertFalse(m.hasGames());
        assertFalse(m.update(bw(100, 50, 20, 10), "2024-05"));
        assertTrue(m.update(bw(112, 54, 23, 11), "2024-05"));
        // Against the baseline, 12 finals over 4 final deaths give 3.0 and 3 wins over 1 loss give
        // 3.0.
        assertEquals("12 3.0 3 3.0", m.finalsThisMonth() + " " + m.fkdr() + " " + m.winsThisMonth() + " " + m.wlr());
        assertTrue(m.hasGames());
        m.save(file);

        MonthlyStats back = MonthlyStats.load(file);
        assertEquals(3, back.winsThisMonth());
        assertFalse(back.update(bw(112, 54, 23, 11), "2024-05"));
        // A new month key resets the baseline to these totals, so no games count yet.
        assertTrue(back.update(bw(115, 54, 23, 11), "2024-06"));
        assertFalse(back.hasGames());
        back.update(bw(120, 54, 25, 11), "2024-06");
        // A zero denominator yields the numerator: 5 finals over 0 give 5.0 and 2 wins over 0 give
        // 2.0.
        assertEquals("5 5.0 2.0", back.finalsThisMonth() + " " + back.fkdr() + " " + back.wlr());
        back.update(bw(110, 54, 25, 11), "2024-06");
        // A total below the baseline gives 0, not -5.
        assertEquals(0, back.finalsThisMonth());

        // Malformed JSON, a literal null and a null month each load as an empty record that takes
        // a fresh baseline.
        for (String bad : new String[] {"{bad", "null", "{\"month\":null,\"nowWins\":9}"}) {
            Files.write(file.toPath(), bad.getBytes(StandardCharsets.UTF_8));
            MonthlyStats fresh = MonthlyStats.load(file);
            assertFalse(fresh.hasGames(), bad);
            assertTrue(fresh.update(bw(1, 1, 1, 1), "2024-06"), bad);
        }
    }
}
