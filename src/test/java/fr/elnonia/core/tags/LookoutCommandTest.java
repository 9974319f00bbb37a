/*
 * Checks LookoutCommand.owns and parse, which turn a chat command into an Action plus name, note,
 * kind and cheat fields.
 */
package fr.elnonia.core.tags;

import fr.elnonia.core.tags.LookoutCommand.Action;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LookoutCommandTest {

    @Test
    void ownsOnlyTheLookoutRoot() {
        // Leading spaces and case are ignored, but the root must end at a space or at the end of
        // the line.
        assertTrue(LookoutCommand.owns("  /LOOKOUT sc Bob"));
        assertTrue(LookoutCommand.owns("/lookout"));
        assertFalse(LookoutCommand.owns("/lookoutx"));
    }

    @Test
    void playerCommandsNeedAValidName() {
        // Of the words after the name, only the id-shaped one becomes the note, and flag: gives
        // the cheat in lower case; junk is dropped.
        LookoutCommand report = LookoutCommand.parse("/lookout report Bob junk bw-8251253 flag:Reach");
        assertEquals(Action.REPORT, report.action);
        assertEquals("Bob", report.name);
        assertEquals("bw-8251253", report.note);
        assertEquals("reach", report.cheat);

        // The note keeps the spacing of everything after the kind.
        LookoutCommand tag = LookoutCommand.parse("/lookout tag Bob FRIEND met  at spawn");
        assertEquals(Action.TAG, tag.action);
        assertEquals(PersonalTags.Kind.FRIEND, tag.kind);
        assertEquals("met  at spawn", tag.note);
        // Tagging as cheater becomes its own action instead of TAG.
        assertEquals(Action.NO_CHEATER_TAG, LookoutCommand.parse("/lookout tag Bob cheater").action);
        assertEquals(Action.STATS, LookoutCommand.parse("/lookout stats Bob").action);

        // No verb, a name with a dot or a formatting code, a missing name, an unknown kind and an
        // unknown verb all fall back to HELP.
        for (String bad : new String[] {"/lookout", "/lookout report Bo.b", "/lookout sc", "/lookout tag Bob enemy",
                "/lookout untag §cBob", "/lookout dance"}) {
            assertEquals(Action.HELP, LookoutCommand.parse(bad).action, bad);
        }
    }

    @Test
    void argumentsAreShapedPerVerb() {
        // The sub-verb is lowercased and joined to the rest with a colon; with nothing given, both
        // sides are empty.
        assertEquals("save:My Setup", LookoutCommand.parse("/lookout profile SAVE My Setup").note);
        assertEquals(":", LookoutCommand.parse("/lookout preset").note);
        // An unrecognised flagger value leaves an empty note, share defaults to you, and reportwho
        // drops an argument that is not an id.
        assertEquals("", LookoutCommand.parse("/lookout flagger maybe").note);
        assertEquals("test", LookoutCommand.parse("/lookout flag TEST").note);
        assertEquals("chat freezes", LookoutCommand.parse("/lookout bug chat freezes").note);
        assertEquals("you", LookoutCommand.parse("/lookout share").note);
        assertEquals("", LookoutCommand.parse("/lookout reportwho notanid").note);
        assertEquals("sky-123", LookoutCommand.parse("/lookout whocheated sky-123").note);
        // TOP maps to LEADERBOARD whatever its case, and lb carries no name.
        assertEquals(Action.LEADERBOARD, LookoutCommand.parse("/lookout TOP").action);
        assertNull(LookoutCommand.parse("/lookout lb").name);
    }
}
