/*
 * Checks GameMode's reading of the sidebar, DuelTitle formatting, ranked ranks by elo and the
 * rounding of Ratios.ratio.
 */
package fr.elnonia.core.stats;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsTest {

    @Test
    void theSidebarNamesTheModeRankedFirstAndBridgeInsideDuels() {
        List<String> none = Collections.emptyList();
        // Formatting codes in the title are ignored.
        assertEquals(GameMode.BEDWARS, GameMode.fromSidebar("§e§lBED WARS", none));
        // A line carrying that server address turns a BED WARS title into RANKED.
        assertEquals(GameMode.RANKED, GameMode.fromSidebar("BED WARS", Arrays.asList("Map: x", "play.CompMC.net")));
        assertEquals(GameMode.RANKED, GameMode.fromSidebar("Ranked Bedwars", none));
        assertEquals(GameMode.BRIDGE, GameMode.fromSidebar("DUELS", Arrays.asList("Mode: Bridge Duel")));
        assertEquals(GameMode.DUELS, GameMode.fromSidebar("DUELS", Arrays.asList("Mode: Sumo")));
        // An unknown title or a null one gives null.
        assertNull(GameMode.fromSidebar("PROTOTYPE", none));
        assertNull(GameMode.fromSidebar(null, none));

        assertTrue(GameMode.teamsOnSidebar(Arrays.asList("R Red: ✔", "B Blue: 3 YOU")));
        // A single team line beside a kill counter is not read as a team sidebar.
        assertFalse(GameMode.teamsOnSidebar(Arrays.asList("R Red: ✔", "Kills: 3")));
        // The mode line decides over the map line, and Top Duel gives null, so op must stand as
        // its own word.
        assertEquals("tnt_games", GameMode.duelKind(Arrays.asList("Map: Bow", "Mode: Bow Spleef")));
        assertEquals("bow", GameMode.duelKind(Arrays.asList("Mode: Bow Duel")));
        assertEquals("op", GameMode.duelKind(Arrays.asList("Mode: OP Duel")));
        assertNull(GameMode.duelKind(Arrays.asList("Mode: Top Duel")));
    }

    @Test
    void aDuelTitleNamesItsModeWhenOneIsGiven() {
        // Mode and title are capitalised, the level becomes a Roman numeral, an empty mode is left
        // out, and the title's case in the constructor does not matter.
        assertEquals("\u00a74\u00a7lSumo Legend III", new DuelTitle("legend", 3).format("sumo"));
        assertEquals("\u00a7fIron IV", new DuelTitle("IRON", 4).format(""));
    }

    @Test
    void rankedRanksStepEveryHundredEloUpToElite() {
        // Each rank spans 100 elo; negatives stay Coal and everything from 2000 up is Elite.
        assertEquals("Coal", RbwStats.rankOf(-150));
        assertEquals("Coal", RbwStats.rankOf(99));
        assertEquals("Iron", RbwStats.rankOf(100));
        assertEquals("Celestite", RbwStats.rankOf(1999));
        assertEquals("Elite", RbwStats.rankOf(2000));
        assertEquals("Elite", RbwStats.rankOf(5000));
        // Ratios round to two places, and a zero denominator returns the numerator.
        assertEquals(0.67, Ratios.ratio(2, 3), 0);
        assertEquals(5.0, Ratios.ratio(5, 0), 0);
    }
}
