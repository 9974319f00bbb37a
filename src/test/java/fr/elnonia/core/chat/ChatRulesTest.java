/*
 * Checks the chat rules that act on single lines: AutoGg's text cleaning and countdown trigger,
 * ChatWatch's invite and mention detection, TeamUpgrades' running record of bought upgrades and
 * queued traps, and PlayShortcut's rewriting of typed commands. Most cases pair a matching line
 * with near misses that must be rejected.
 */
package fr.elnonia.core.chat;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatRulesTest {

    @Test
    void autoMessageIsNeverACommandAndFiresOneToFiveSecondsBeforeTheStart() {
        // Colour codes, spaces and each leading slash are stripped, so the text cannot run as a
        // command; null gives an empty string.
        assertEquals("kill", AutoGg.clean(" §c/ /kill"));
        assertEquals("", AutoGg.clean(null));
        StringBuilder longText = new StringBuilder("/");
        for (int i = 0; i < 30; i++) longText.append("gl hf ");
        // The 181-character input is cut to MAX_LENGTH once its slash is removed.
        assertEquals(AutoGg.MAX_LENGTH, AutoGg.clean(longText.toString()).length());

        assertTrue(AutoGg.startingSoon("The game starts in 5 seconds!"));
        assertTrue(AutoGg.startingSoon("Starting in 1 second"));
        // Six seconds, zero, ten, a player's chat line and null all fall outside the trigger.
        for (String no : new String[] {"The game starts in 6 seconds!", "The game starts in 0 seconds!",
                "The game starts in 10 seconds!", "Bob: restart in 5 seconds", null}) {
            assertFalse(AutoGg.startingSoon(no), no);
        }
    }

    @Test
    void invitesAndMentionsAreReadOnlyFromTheirOwnLines() {
        // The inviter is found on its own line inside a multi-line message.
        assertEquals("Bob", ChatWatch.inviter("-----\n[MVP+] Bob has invited you to join their party!\nYou have 60 s"));
        assertNull(ChatWatch.inviter("Bob joined the party."));

        assertEquals("Bob", ChatWatch.mentionedBy("✫ [MVP+] Bob: gg ALEX!", "Alex"));
        assertEquals("Bob", ChatWatch.mentionedBy("Bob [Gold]: alex", "Alex"));
        // A mention must be the whole word, in public chat, from someone else. Own messages,
        // longer names, names joined by an underscore, party, guild and private messages, and kill
        // lines are all skipped.
        for (String no : new String[] {"alex: hi Alex", "Bob: alexander", "Bob: alex_2 x_alex", "Party > Bob: alex",
                "Guild > Bob: alex", "From Bob: alex", "Alex was killed by Bob"}) {
            assertNull(ChatWatch.mentionedBy(no, "Alex"), no);
        }
        // An empty own name never matches.
        assertNull(ChatWatch.mentionedBy("Bob: hi", ""));
    }

    @Test
    void upgradesReplaceTheirTierAndTrapsQueueUpToThree() {
        TeamUpgrades t = new TeamUpgrades();
        // A [TEAM] prefix and colour codes are accepted; Wool is not an upgrade.
        assertTrue(t.accept("§a[TEAM] Bob purchased Reinforced Armor I"));
        assertTrue(t.accept("Ann purchased Iron Forge"));
        assertTrue(t.accept("Bob purchased Reinforced Armor II"));
        assertFalse(t.accept("Bob purchased Wool"));
        // Armor II takes Armor I's place, so the list keeps first-bought order.
        assertEquals(Arrays.asList("Reinforced Armor II", "Iron Forge"), t.upgrades());

        for (String trap : new String[] {"It's a Trap!", "Alarm Trap", "Miner Fatigue Trap"}) {
            assertTrue(t.accept("Bob purchased " + trap));
        }
        // A fourth trap is refused while three are queued.
        assertFalse(t.accept("Bob purchased Counter-Offensive Trap"));
        assertTrue(t.accept("Alarm Trap was set off!"));
        // A trap that goes off removes its own entry, even when it is not first in the queue.
        assertEquals(Arrays.asList("It's a Trap!", "Miner Fatigue Trap"), t.traps());
        assertTrue(t.accept("Blindness Trap was set off!"));
        // Blindness was never queued, so setting it off removes the front trap instead.
        assertEquals(Arrays.asList("Miner Fatigue Trap"), t.traps());
        StringBuilder tooLong = new StringBuilder("Bob purchased Heal Pool");
        while (tooLong.length() <= 300) tooLong.append(' ');
        // A 301-character line is refused even though it names a known upgrade.
        assertFalse(t.accept(tooLong.toString()));

        assertEquals(2, TeamUpgrades.tier("Gold Forge"));
        assertEquals(8, TeamUpgrades.nextCost("Reinforced Armor II", false));
        assertEquals(-1, TeamUpgrades.nextCost("Reinforced Armor IV", false));
        assertEquals(8, TeamUpgrades.nextCost("Iron Forge", true));
        // -1 marks an upgrade with no next tier, as for Armor IV and Molten Forge.
        assertEquals(-1, TeamUpgrades.nextCost("Molten Forge", false));
    }

    @Test
    void shortcutsRewriteOnlyAWholeLineToken() {
        // Matching ignores case and surrounding spaces, but the shortcut must be the whole line.
        assertEquals("/play bedwars_two_four", PlayShortcut.replacement(" /4V4 "));
        assertNull(PlayShortcut.replacement("/1s now"));
        assertNull(PlayShortcut.replacement("/msg Bob /2s"));
    }
}
