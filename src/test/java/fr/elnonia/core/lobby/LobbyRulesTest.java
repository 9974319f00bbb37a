/*
 * Checks two lobby helpers. BedStatus reads team rows from sidebar lines. HeightLimits learns each
 * map's build height from refused and kept placements and weighs that against its saved string, a
 * shared map, a bundled list and what the server says. Each HeightLimits test drives one instance
 * through a sequence of calls, so every step depends on the steps before it.
 */
package fr.elnonia.core.lobby;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LobbyRulesTest {

    @Test
    void teamLinesGiveBedStateAliveCountAndOwnTeam() {
        // Rows mix bed marks (✔ or ✓ for a bed, ✘ or 0 for out, a count for players left without a
        // bed), non-breaking spaces and non-team lines such as "Red Wins: 5" that must be skipped.
        List<String> sidebar = Arrays.asList("Bed Wars", "R Red: ✔", "B Blue: 2", "G Green: ✘",
                "Y Yellow: 0", "A\u00a0grey\u00a0✓ (You)", "Kills: 3", "Red Wins: 5", "www.hypixel.net");
        StringBuilder teams = new StringBuilder();
        for (BedStatus.Team t : BedStatus.read(sidebar)) teams.append(t.name + t.color + t.state + t.alive + " ");
        // Each part is the name, the colour code letter, the state and the alive count. "grey" is
        // read as Gray with colour 7, and "(You)" marks the own team.
        assertEquals("RedcBED0 Blue9NO_BED2 GreenaOUT0 YelloweOUT0 Gray7BED0 ", teams.toString());
        assertEquals("Gray", BedStatus.yourTeam(sidebar));

        // A lone team-like line is noise.
        assertTrue(BedStatus.read(Arrays.asList("R Red: ✔ YOU", "Kills: 3")).isEmpty());
        assertNull(BedStatus.yourTeam(Collections.singletonList("R Red: ✔ YOU")));
    }

    @Test
    void aLimitIsLearnedFromTwoApartRefusalsAndDroppedByAKeptBlockAbove() {
        HeightLimits h = new HeightLimits(null);
        // key lower-cases the map name and keeps only letters and digits, so " Castle;=1 " becomes
        // castle1 under the server prefix.
        h.enterMap(HeightLimits.key("Hypixel", " Castle;=1 "));
        assertEquals("hypixel:castle1", h.map());
        // The first two refusals at 100 learn nothing. The third, with different first and third
        // arguments, learns 99, one below the refused height.
        assertFalse(h.refused(0, 100, 0));
        assertFalse(h.refused(3, 100, 3));
        assertTrue(h.refused(4, 100, 0));
        assertEquals(Integer.valueOf(99), h.learnedHere());
        // A kept block at the learned height returns false. One above it returns true and drops
        // the learned value, so limit() is null.
        assertFalse(h.kept(99));
        assertTrue(h.kept(100));
        assertNull(h.limit());
        // A block may stand exactly at the limit.
        assertFalse(h.refused(0, 101, 0));
        // A second refusal at 101 learns 100.
        assertTrue(h.refused(9, 101, 0));
        assertEquals(Integer.valueOf(100), h.limit());
        // A blank map name gives no key.
        assertNull(HeightLimits.key("hypixel", " "));
    }

    @Test
    void ownMemoryWinsOverSharedOverBundledOverWhatTheServerSaid() {
        // Saved entries are map=limit pairs split by ';'. "broken" has no '=', and 300, like 0 and
        // 256 in the bundled list, is outside the accepted range and disappears.
        HeightLimits h = new HeightLimits("hypixel:old=90;broken;hypixel:high=300;hypixel:other=91");
        // parseList skips comment, blank, non-numeric, nameless and out-of-range lines, trims
        // spaces and copes with \r\n line ends.
        Map<String, Integer> bundled = HeightLimits.parseList("# c\n\nhypixel:castle = 90\r\nx=0\ny=256\nz=a\n=5");
        assertEquals(Collections.singletonMap("hypixel:castle", 90), bundled);
        h.useBundled(bundled);
        // toldExact returns true only the first time it gets the same server and height.
        assertTrue(h.toldExact("hypixel", 150));
        assertFalse(h.toldExact("hypixel", 150));
        h.enterMap("hypixel:castle");
        // Bundled 90 applies first, shared 95 then replaces it, and a server message of 81 lowers
        // it to 80, one below the stated height.
        assertEquals(Integer.valueOf(90), h.limit());
        Map<String, Integer> shared = new HashMap<String, Integer>();
        shared.put("hypixel:castle", 95);
        h.useShared(shared);
        assertEquals(Integer.valueOf(95), h.limit());
        assertTrue(h.told(81));
        assertEquals(Integer.valueOf(80), h.limit());
        // A kept block above it proves the own, shared and bundled limits wrong.
        assertTrue(h.kept(100));
        // Once the map entries are dropped, the server-wide 150 from toldExact applies.
        assertEquals(Integer.valueOf(150), h.limit());
        assertNull(h.learnedHere());

        h.enterMap("hypixel:old");
        // told(86) stores 85 for old, replacing 90. save lists what remains in own memory, with
        // old now at the end and the castle entry gone.
        assertTrue(h.told(86));
        assertEquals("hypixel:other=91;hypixel:old=85", h.save());
    }
}
