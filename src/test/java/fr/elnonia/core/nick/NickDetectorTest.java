/*
 * Checks how NickDetector.verdict weighs its sources: a non-null Boolean second argument settles
 * the verdict alone, and only when it is null does the MojangCheck decide.
 */
package fr.elnonia.core.nick;

import fr.elnonia.core.nick.NickDetector.MojangCheck;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static fr.elnonia.core.nick.NickDetector.Verdict.NICKED;
import static fr.elnonia.core.nick.NickDetector.Verdict.NOT_NICKED;
import static fr.elnonia.core.nick.NickDetector.Verdict.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NickDetectorTest {

    @Test
    void hypixelDecidesElseTheNameMustBelongToTheTabEntry() {
        NickDetector d = new NickDetector();
        UUID tab = UUID.fromString("123e4567-e89b-42d3-a456-426614174000");
        MojangCheck same = new MojangCheck(true, tab);
        assertEquals(NICKED, d.verdict(tab, true, same));
        assertEquals(NOT_NICKED, d.verdict(tab, false, new MojangCheck(false, null)));
        // Neither source answering gives UNKNOWN rather than a guess.
        assertEquals(UNKNOWN, d.verdict(tab, null, null));
        // With no direct answer, only a check whose UUID equals the tab UUID clears the player; a
        // check with no UUID or another UUID means NICKED.
        assertEquals(NOT_NICKED, d.verdict(tab, null, same));
        assertEquals(NICKED, d.verdict(tab, null, new MojangCheck(false, null)));
        assertEquals(NICKED, d.verdict(tab, null, new MojangCheck(true, new UUID(1, 2))));

        // This UUID differs from tab only in its version digit, 2 instead of 4.
        assertTrue(NickDetector.isNpc(UUID.fromString("123e4567-e89b-22d3-a456-426614174000")));
        assertFalse(NickDetector.isNpc(tab));
    }
}
