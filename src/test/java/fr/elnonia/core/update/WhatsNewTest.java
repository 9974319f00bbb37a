/*
 * Checks WhatsNew's release notes: each 1.0.1 note must translate through I18n, 1.0.7 must list
 * twenty items, newLabels must count as many labels as the 1.0.1 notes carry, and a null version,
 * "1.0" and "1.1.0" must give empty results.
 */
package fr.elnonia.core.update;

import fr.elnonia.core.i18n.I18n;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WhatsNewTest {

    @Test
    void everyOneZeroReleaseListsTranslatedNotesAndTheirNewLabels() {
        int labelled = 0;
        for (WhatsNew.Item item : WhatsNew.forVersion("1.0.1")) {
            // Each note's text is a key, and the test requires I18n.t to turn it into something
            // different.
            assertNotEquals(item.text, I18n.t(item.text));
            if (item.label != null) labelled++;
        }
        assertEquals(20, WhatsNew.forVersion("1.0.7").size());
        assertEquals(labelled, WhatsNew.newLabels("1.0.1").size());
        assertTrue(WhatsNew.forVersion("1.0").isEmpty());
        assertTrue(WhatsNew.forVersion("1.1.0").isEmpty());
        assertTrue(WhatsNew.newLabels(null).isEmpty());
    }
}
