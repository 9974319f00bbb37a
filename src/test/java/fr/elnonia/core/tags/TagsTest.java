/*
 * Checks PersonalTags storage rules and its JSON file, CheatHints word matching, and how UrchinTag
 * picks, colours and greys a label.
 */
package fr.elnonia.core.tags;

import fr.elnonia.core.tags.PersonalTags.Kind;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TagsTest {

    @TempDir
    File dir;

    @Test
    void personalTagsRefuseCheaterKeepOneTagPerPlayerAndRespectTheLimit() throws IOException {
        PersonalTags tags = new PersonalTags();
        // A CHEATER tag is refused.
        assertFalse(tags.set("uuid-1", "Bob", Kind.CHEATER, ""));
        // A tag under a name key is found by a lookup on the lower-case name, and a null note is
        // stored as empty.
        assertTrue(tags.set(PersonalTags.nameKey("BOB"), "Bob", Kind.FRIEND, null));
        assertEquals("", tags.get("uuid-1", "bob").note);
        StringBuilder note = new StringBuilder("  §cmet at mid ");
        while (note.length() < 120) note.append('x');
        // Setting under the UUID replaces the name-keyed entry, so one key remains, and the note
        // is trimmed, stripped of formatting codes and cut to 80 characters.
        assertTrue(tags.set("uuid-1", "Bob", Kind.SNIPER, note.toString()));
        assertEquals(Collections.singleton("uuid-1"), tags.all().keySet());
        String kept = tags.get("uuid-1", "Bob").note;
        assertEquals(80, kept.length());
        assertFalse(kept.contains("§") || kept.startsWith(" "));
        // Removal matches by name too, so it drops Bob's entry held under another key; a second
        // call finds nothing.
        assertTrue(tags.remove("other", "bob"));
        assertFalse(tags.remove("other", "bob"));

        // At 2000 entries new keys are refused, but an existing key can still change.
        for (int i = 0; i < 2000; i++) tags.set("k" + i, "P" + i, Kind.SNIPER, "");
        assertFalse(tags.set("new", "New", Kind.SNIPER, ""));
        assertTrue(tags.set("k5", "P5", Kind.FRIEND, ""));
        File file = new File(dir, "sub/tags.json");
        tags.save(file);
        assertEquals(Kind.FRIEND, PersonalTags.load(file).get("k5", "P5").kind);
        // One more entry in the file than the limit: the last one is dropped.
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        write(file, "{\"x\":{\"kind\":\"SNIPER\"}," + saved.substring(1));
        assertEquals(2000, PersonalTags.load(file).all().size());

        // The CHEATER entry stays among the keys in file order, an unknown kind is skipped, and a
        // missing name loads as empty.
        write(file, "{\"a\":{\"kind\":\"CHEATER\",\"name\":\"Bad\"},\"b\":{\"kind\":\"NOPE\"},"
                + "\"c\":{\"kind\":\"FRIEND\"}}");
        PersonalTags back = PersonalTags.load(file);
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(back.all().keySet().toArray()));
        // get still returns null for the CHEATER entry.
        assertNull(back.get("a", "Bad"));
        assertEquals("", back.get("c", "x").name);
        // A JSON array or malformed text loads as an empty store.
        for (String bad : new String[] {"[1,2]", "{bad"}) {
            write(file, bad);
            assertTrue(PersonalTags.load(file).all().isEmpty(), bad);
        }
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void cheatHintsMatchWholeWordsAfterFoldingTheLine() {
        // Case is folded, repeated letters collapse and split words join, so KILLLL AURA matches
        // killaura; a 4.5 block distance suggests reach.
        assertEquals(Arrays.asList("killaura", "reach"), CheatHints.suggest("KILLLL AURA, hit me from 4.5 blocks"));
        assertEquals(Arrays.asList("velocity", "speed"), CheatHints.suggest("ANTI-KB and speeeed hack"));
        // Accented text and plain descriptions such as not moving when hit also map to hints.
        assertEquals(Collections.singletonList("reach"), CheatHints.suggest("sa portée est énorme"));
        assertEquals(Collections.singletonList("velocity"), CheatHints.suggest("not moving at all when we hit him"));
        // These whole block counts give no hint, and null gives an empty list.
        assertTrue(CheatHints.suggest("an escape 2 blocks or 13 blocks away").isEmpty());
        assertTrue(CheatHints.suggest(null).isEmpty());
    }

    @Test
    void urchinTagsRankByLevelColourByKindAndGreyWhenOld() {
        assertEquals(UrchinTag.Kind.POSSIBLE_SNIPER, UrchinTag.Kind.of("possible_sniper"));
        assertEquals(UrchinTag.Level.SNIPER, UrchinTag.Level.of("possible_sniper"));
        assertEquals(UrchinTag.Level.CHEATER_REPORT, UrchinTag.Level.of("closet_cheater"));

        long now = 3 * UrchinTag.OLD_AFTER_MS;
        long old = now - UrchinTag.OLD_AFTER_MS - 1;
        String u = "§8[§dU§8]§r ";
        assertEquals("", UrchinTag.label(Collections.<UrchinTag>emptyList(), now));
        // The possible_sniper tag outranks the fresh info tag and keeps its red colour even at
        // time 0.
        assertEquals(u + "§4Possible sniper", UrchinTag.label(Arrays.asList(new UrchinTag("info", "", now),
                new UrchinTag("possible_sniper", "", 0)), now));
        // An old confirmed tag is greyed but stays bold.
        assertEquals(u + "§8§lConfirmed", UrchinTag.label(Arrays.asList(new UrchinTag("info", "", now),
                new UrchinTag("confirmed_cheater", "", old)), now));
        // At exactly OLD_AFTER_MS of age the closet tag is not old, and it is picked over the old
        // blatant tag.
        assertEquals(u + "§6Closet", UrchinTag.label(Arrays.asList(new UrchinTag("blatant_cheater", "", old),
                new UrchinTag("closet_cheater", "", now - UrchinTag.OLD_AFTER_MS)), now));
    }
}
