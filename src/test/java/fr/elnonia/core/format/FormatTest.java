/*
 * Checks how Bed Wars stats are turned into coloured text: the one-line summary, the colour tier
 * of each ratio, star and rank prefixes, and ProfileCard. ProfileCard pulls a player name out of a
 * chat line and lays stats out as rows. Expected strings include § colour codes, so each assertion
 * pins both the text and its colours.
 */
package fr.elnonia.core.format;

import fr.elnonia.core.stats.BedwarsStats;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FormatTest {

    /**
     * Finals 120, wins 30 and network level 154.9 are fixed, so only the given values change
     * between cases.
     */
    private static BedwarsStats stats(int star, double fkdr, double wlr, double bblr, Integer ws) {
        BedwarsStats s = new BedwarsStats();
        s.star = star;
        s.fkdr = fkdr;
        s.wlr = wlr;
        s.bblr = bblr;
        s.finalKills = 120;
        s.wins = 30;
        s.winstreak = ws;
        s.networkLevel = 154.9;
        return s;
    }

    @Test
    void statsLineShowsTieredStatsAndTheWinstreakOnlyWhenKnown() {
        String line = "§6[250✫] §fBob §7FKDR §e2.50 §7WLR §61.50 §7BBLR §a0.40 §7Finals §f120 §7Wins §f30";
        assertEquals(line, StatsLine.of("Bob", stats(250, 2.5, 1.5, 0.4, null)));
        // A known winstreak adds a WS part at the end, and null leaves it out.
        assertEquals(line + " §7WS §450", StatsLine.of("Bob", stats(250, 2.5, 1.5, 0.4, 50)));
    }

    @Test
    void tiersStartAtTheirBoundAndStarsTakeTheirHundredsColour() {
        StringBuilder fkdr = new StringBuilder();
        // Each value adds one colour character, and a value on a bound takes the higher tier: 0.99
        // gives a, 1 gives e, 3 gives 6. NaN gets the same code as 10.
        for (double v : new double[] {0.99, 1, 2.99, 3, 6, 10, Double.NaN}) fkdr.append(StatColors.fkdr(v));
        assertEquals("aee6c44", fkdr.toString());

        // Negative stars are printed unchanged, and from 1000 on each digit gets its own colour.
        assertEquals("§7[-150✫]", StatColors.star(-150));
        assertEquals("§5[999✫]", StatColors.star(999));
        assertEquals("§c[§61§e0§a0§b0§d✫§5]", StatColors.star(1000));
        assertEquals("§6[MVP++]", StatColors.rank("MVP++"));
        // Rank colours depend on case: lower-case "mvp" gets the grey fallback, and null gives the
        // empty string.
        assertEquals("§7[mvp]", StatColors.rank("mvp"));
        assertEquals("", StatColors.rank(null));
    }

    @Test
    void profileCardFindsTheNameInAChatLineAndShowsItsRows() {
        // Names are found after a rank prefix, before a colon, after a team word, or as victim or
        // killer in a death line. "a b: hi" and plain server lines give null.
        assertEquals("Steve", ProfileCard.nameIn("§b[MVP§c+§b] Steve✦"));
        assertEquals("Steve", ProfileCard.nameIn("[MVP+] Steve: hi, Alex was here"));
        assertEquals("Steve", ProfileCard.nameIn("Red Steve: gg"));
        assertEquals("Steve", ProfileCard.nameIn("Steve was slain by Alex."));
        assertEquals("Alex", ProfileCard.nameIn("You were knocked into the void by Alex."));
        assertNull(ProfileCard.nameIn("a b: hi"));
        assertNull(ProfileCard.nameIn("The game starts in 5 seconds!"));

        List<String> values = new ArrayList<String>();
        for (ProfileCard.Row r : ProfileCard.rows(stats(2, 123.456, 3.456, 0, null))) values.add(r.value);
        // FKDR 123.456 shows as 123, WLR 3.456 rounds to 3.46, and network level 154.9 is cut to
        // 154.
        assertEquals(Arrays.asList("§7[2✫]", "§4123", "§c3.46", "§7?", "§f120", "§f30", "§a0.00", "§f30483", "§f154"),
                values);
    }
}
