/*
 * Feeds raw chat lines, with and without § colour codes, to the chat readers and checks what each
 * one extracts or ignores. Most checks pair a real server line with a player message that quotes
 * similar words and must be ignored. PartyTracker is the stateful case: its member set builds up
 * over a sequence of accepted lines.
 */
package fr.elnonia.core.chat;

import fr.elnonia.core.stats.GameMode;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatParsersTest {

    @Test
    void chatTextStripsCodesOnlyAndKnowsAccountNames() {
        // Colour-code pairs and the trailing lone § are removed, while brackets, spaces and
        // symbols stay.
        assertEquals("[MVP+] Alex ✦", ChatText.strip("§b[MVP§c+§b] §fAlex ✦§"));
        assertEquals("", ChatText.strip(null));
        assertEquals("Alex", ChatText.withoutRank("§b[MVP+] Alex"));
        assertTrue(ChatText.isPlayerName("Alex_12"));
        // The rejected inputs are null, empty, a space inside, a colour code, and a name of 17
        // characters.
        for (String bad : new String[] {null, "", "Al ex", "§aAlex", "ThisNameIsTooLong"}) {
            assertFalse(ChatText.isPlayerName(bad), String.valueOf(bad));
        }
    }

    @Test
    void bedwarsLinesBecomeEvents() {
        BedwarsChatParser p = new BedwarsChatParser();
        // max comes from the 16 in "3/16".
        ChatEvent.PlayerJoined joined = (ChatEvent.PlayerJoined) p.parse("§7Bob §ehas joined (§b3§e/§b16§e)!");
        assertEquals("Bob", joined.name);
        assertEquals(16, joined.max);

        ChatEvent.Kill kill = (ChatEvent.Kill) p.parse("§cAlex §7was shot by §9Steve§7. §b§lFINAL KILL!");
        assertEquals("Alex", kill.victim);
        assertEquals("Steve", kill.killer);
        assertTrue(kill.finalKill);
        kill = (ChatEvent.Kill) p.parse("Alex was struck down by Steve's arrow.");
        assertEquals("Steve", kill.killer);
        assertFalse(kill.finalKill);
        // A player named as their own killer yields a null killer.
        assertNull(((ChatEvent.Kill) p.parse("Alex fell into the void by Alex.")).killer);

        ChatEvent.BedDestroyed bed = (ChatEvent.BedDestroyed) p.parse("BED DESTRUCTION > Your Bed was iced by Steve!");
        assertTrue(bed.ownBed);
        assertEquals("Steve", bed.breaker);

        // "bad name!" is not a valid player name and is dropped; ranks and codes are stripped from
        // the other names.
        ChatEvent.WhoList who = (ChatEvent.WhoList) p.parse("ONLINE: [MVP+] Alex, §7Bob, [VIP] bad name!, Carl");
        assertEquals(Arrays.asList("Alex", "Bob", "Carl"), who.names);

        assertInstanceOf(ChatEvent.GameWon.class, p.parse("                  VICTORY"));
        assertNull(p.parse("Alex disconnected."));
        // A player's chat message quoting a kill line gives null, not a kill.
        assertNull(p.parse("Bob: Alex was shot by Steve."));
        // A line that holds only colour codes gives null.
        assertNull(p.parse("§r§l"));
    }

    @Test
    void partyMembershipFollowsTheServerLines() {
        PartyTracker party = new PartyTracker();
        assertTrue(party.accept("§9You have joined §b[MVP+] Bob§9's party!"));
        // accept returns false for a join line while it is not tracking a party.
        assertFalse(party.accept("Bob joined the party."));
        assertTrue(party.accept("Party Members (3)"));
        // After these lines inParty is still false; it becomes true only once the leader and
        // member lines below are accepted.
        assertFalse(party.inParty());
        party.accept("Party Leader: [MVP+] Bob ●");
        party.accept("Party Members: Alex ● [VIP] Carl ●");
        // Members are stored lowercased, without ranks or dots, with the leader first.
        assertEquals(Arrays.asList("bob", "alex", "carl"), Arrays.asList(party.members().toArray()));
        assertTrue(party.accept("[VIP] Alex has left the party."));
        // contains ignores case.
        assertFalse(party.contains("ALEX"));
        // Party chat lines are consumed as well.
        assertTrue(party.accept("Party > [MVP+] Dan: hi"));
        assertTrue(party.accept("The party was disbanded because all invites expired and the party was empty."));
        assertFalse(party.inParty());
    }

    @Test
    void cleanerSortsNoiseByKind() {
        assertEquals(ChatCleaner.Kind.LOBBY_JOINS, ChatCleaner.kindOf(" [MVP+] Player123 spooked into the lobby! <<<"));
        assertEquals(ChatCleaner.Kind.REWARDS, ChatCleaner.kindOf("+1,250 coins! (Win)"));
        assertEquals(ChatCleaner.Kind.PURCHASES, ChatCleaner.kindOf("You purchased Wool"));
        assertEquals(ChatCleaner.Kind.ANNOUNCEMENTS, ChatCleaner.kindOf("[WATCHDOG ANNOUNCEMENT]"));
        assertEquals(ChatCleaner.Kind.QUESTS, ChatCleaner.kindOf("Daily Quest: Bed Wars Winner Completed!"));
        // A player's message that uses lobby-join words is not sorted as noise.
        assertNull(ChatCleaner.kindOf("Bob: I joined the lobby!"));
    }

    @Test
    void rankTagIsSwappedForElo() {
        // Only the leading tag is replaced; the later [Iron] stays.
        assertEquals("[1500] Bob: hi [Iron]", ChatElo.replace("[Gold] Bob: hi [Iron]", 1500));
        assertNull(ChatElo.replace("Bob: hi", 1500));
        // When the tag is split across coloured pieces, the number goes into the first piece, the
        // middle is emptied, and the last keeps only what follows the tag.
        assertEquals(Arrays.asList("[1500]", "", " Bob"), ChatElo.replaceAcross(Arrays.asList("[", "§6Gold", "] Bob"), 1500));
        assertEquals("Bob", ChatElo.sender("[Gold] Bob: hi"));
        // A tag after the name is not read as a sender prefix.
        assertNull(ChatElo.sender("Bob [Gold]: hi"));
    }

    @Test
    void locrawReadsTheServerAnswerOnly() {
        Locraw l = Locraw.parse("{\"server\":\"mini12A\",\"gametype\":\"DUELS\",\"mode\":\"DUELS_BRIDGE_DUEL\",\"map\":\"x\"}");
        // The DUELS_BRIDGE_DUEL mode gives BRIDGE even though the gametype is DUELS.
        assertEquals(GameMode.BRIDGE, l.game());
        assertEquals("mini12A DUELS DUELS_BRIDGE_DUEL", l.toString());
        assertEquals(GameMode.BEDWARS, Locraw.parse("{\"server\":\"lobby1\",\"gametype\":\"BEDWARS\"}").game());
        // An empty server, or a line that does not start with the JSON, gives null.
        assertNull(Locraw.parse("{\"gametype\":\"BEDWARS\",\"server\":\"\"}"));
        assertNull(Locraw.parse("Bob: {\"server\":\"x\"}"));
    }
}
