/*
 * Tests the cheat flagger, the check history in FlagMemory and CheatGuide. The flagger part covers
 * the NoSlow check fed by movement samples over a time window and the experimental attack and bed
 * checks gated by test mode. FlagMemory keeps per-player check history with a text line format,
 * and CheatGuide is looked up by name or nickname with translated texts. One Flagger instance goes
 * through several phases, with reset between them so that earlier hits are not counted.
 */
package fr.elnonia.core.flagger;

import fr.elnonia.core.i18n.I18n;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlaggerTest {

    /**
     * One fixed UUID, so every sample and every query concerns the same player.
     */
    private static final UUID BOB = new UUID(1, 1);

    /** Bob eating on the ground, walking 0.25 a tick, one tick every [step] ms. */
    private static int eatingFlags(Flagger f, int ticks, long step, int speedLevel) {
        int flagged = 0;
        for (int i = 0; i < ticks; i++) {
            // Tick i is stamped i * step ms, so step sets how far apart the hits are in time.
            for (Flagger.Flag flag : f.accept(new Flagger.Sample(BOB, "Bob", i * 0.25, 0, true, true, false, false,
                    0, speedLevel, false), i * step)) {
                // Hits start at index 6, so the 30th hit lands at index 6 + 30 - 1 = 35.
                assertEquals(Flagger.Check.NOSLOW, flag.check);
                assertEquals(30, flag.hits);
                assertEquals(35, i);
                flagged++;
            }
        }
        return flagged;
    }

    @Test
    void aCheckFlagsOnceWhenItsThresholdFillsTheWindow() {
        Flagger f = new Flagger();
        // From the seventh tick of eating on, each tick is a NoSlow hit: the 30th flags, once.
        assertEquals(1, eatingFlags(f, 45, 50, 0));
        assertEquals(Collections.singletonList(Flagger.Check.NOSLOW), f.flags(BOB));
        f.reset();
        // At speedLevel 2 the same 45 ticks give no flag.
        assertEquals(0, eatingFlags(f, 45, 50, 2));
        // Hits 400 ms apart never gather 30 inside the 10 s window.
        f.reset();
        // 80 ticks at 400 ms apart put at most 26 samples in any 10 s span, which is short of 30.
        assertEquals(0, eatingFlags(f, 80, 400, 0));

        // Experimental checks record nothing outside test mode.
        for (int i = 0; i < 8; i++) assertTrue(f.attack(BOB, "Bob", 3.0, 90, i).isEmpty());
        assertTrue(f.bedBroken(BOB, "Bob", 7, 0).isEmpty());
        f.testMode(true);
        // In test mode the eighth identical attack, at index 7, is the one that flags KILLAURA.
        // For bedBroken, 6.5 stays below the trigger that 7 reaches.
        for (int i = 0; i < 7; i++) assertTrue(f.attack(BOB, "Bob", 3.0, 90, i).isEmpty());
        assertEquals(Flagger.Check.KILLAURA, f.attack(BOB, "Bob", 3.0, 90, 7).get(0).check);
        assertTrue(f.bedBroken(BOB, "Bob", 6.5, 0).isEmpty());
        assertEquals(Flagger.Check.BEDNUKER, f.bedBroken(BOB, "Bob", 7, 0).get(0).check);
    }

    @Test
    void flagMemoryKeepsOneFlagPerGameForSevenDaysAndDropsBadLines() {
        // One day in ms. t0 sits at day 10, so the expiry arithmetic stays positive.
        long day = 24 * 3600_000L;
        long t0 = 10 * day;
        FlagMemory m = new FlagMemory();
        assertTrue(m.record("Steve", "NOSLOW", t0));
        // Names match case-insensitively. The same check 15 minutes later counts as the same game
        // and is not recorded, while 25 minutes later counts as a new one.
        assertFalse(m.record("steve", "NOSLOW", t0 + 15 * 60_000));
        assertTrue(m.record("Steve", "NOSLOW", t0 + 25 * 60_000));
        assertTrue(m.record("Steve", "SCAFFOLD", t0 + 30 * 60_000));
        assertFalse(m.record(null, "NOSLOW", t0));
        // KEEP_MS is inclusive: at t0 + KEEP_MS all three flags count, and 1 ms later the flag
        // stamped t0 is gone.
        assertEquals(3, m.count("STEVE", t0 + FlagMemory.KEEP_MS));
        assertEquals(2, m.count("Steve", t0 + FlagMemory.KEEP_MS + 1));
        // checks lists the newest first, because SCAFFOLD was recorded after NOSLOW.
        assertEquals(Arrays.asList("SCAFFOLD", "NOSLOW"), m.checks("steve", t0 + day));

        long now = t0 + day;
        List<String> lines = new ArrayList<String>(m.lines(now));
        // Of the extra bob lines only REACH survives parsing. Stamps more than 60 s ahead or older
        // than KEEP_MS are dropped, but 60 s ahead is still accepted.
        lines.addAll(Arrays.asList("bob  NOSLOW " + t0, "Bob NOSLOW " + t0, "bob noslow " + t0, "bob NOSLOW soon",
                "bob NOSLOW " + (now + 60_001), "bob NOSLOW " + (now - FlagMemory.KEEP_MS - 1),
                "bob REACH " + (now + 60_000)));
        FlagMemory back = FlagMemory.parse(lines, now);
        // Steve's three flags survive the trip through lines and parse.
        assertEquals(3, back.count("steve", now));
        assertEquals(Collections.singletonList("REACH"), back.checks("bob", now));
    }

    @Test
    void cheatGuideFindsNamesAndNicknamesAndExplainsEveryCheck() {
        // find matches "Bed-Nuker" despite the hyphen and knows nicknames, and "lag" and "Fake
        // lag" lead to different guides.
        assertEquals(CheatGuide.BEDNUKER, CheatGuide.find("Bed-Nuker"));
        assertEquals(CheatGuide.VELOCITY, CheatGuide.find("KB"));
        assertEquals(CheatGuide.BLINK, CheatGuide.find("lag"));
        assertEquals(CheatGuide.LAGRANGE, CheatGuide.find("Fake lag"));
        assertNull(CheatGuide.find("42"));
        for (Flagger.Check c : Flagger.Check.values()) {
            // Every Flagger check needs a guide whose id is its lower-case name.
            assertEquals(c.name().toLowerCase(Locale.ROOT), CheatGuide.of(c).id);
        }
        for (CheatGuide g : CheatGuide.values()) {
            // I18n returns an unknown key unchanged, so inequality proves that each text exists.
            assertNotEquals(g.whatKey(), I18n.t(g.whatKey()));
            assertNotEquals(g.spotKey(), I18n.t(g.spotKey()));
        }
    }
}
