/*
 * Checks how I18n picks a language and looks up text. The active language is static, so the lookup
 * test restores English and the removed French entry in a finally block.
 */
package fr.elnonia.core.i18n;

import fr.elnonia.core.i18n.I18n.Lang;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class I18nTest {

    @Test
    void aPinnedLanguageWinsElseTheGamesElseEnglish() {
        // A pinned code beats the game locale but must be lower case: "FR" is not recognised, so
        // the game's DE_de wins. Unknown, too-short or null locales end at English.
        assertEquals(Lang.FR, I18n.resolve("fr", "de_DE"));
        assertEquals(Lang.PT, I18n.resolve(I18n.AUTO, "pt_BR"));
        assertEquals(Lang.DE, I18n.resolve("FR", "DE_de"));
        assertEquals(Lang.EN, I18n.resolve(null, "xx_YY"));
        assertEquals(Lang.EN, I18n.resolve(I18n.AUTO, "p"));
        assertEquals(Lang.EN, I18n.resolve(I18n.AUTO, null));
    }

    @Test
    void textComesFromTheActiveCatalogThenEnglishThenTheKey() {
        // Removing an entry from this Properties changes what t returns, which is why the value is
        // put back afterwards.
        Properties fr = I18n.bundle(Lang.FR);
        String high = fr.getProperty("threat.HIGH");
        try {
            I18n.use(Lang.JA);
            assertEquals("高", I18n.t("threat.HIGH"));
            I18n.use(Lang.FR);
            assertEquals("Élevée", I18n.t("threat.HIGH"));
            // Arguments fill numbered slots, and {1}, with no argument given, is left as written.
            assertEquals("Bob : {1} parties ensemble aujourd'hui", I18n.t("alert.met", "Bob"));
            fr.remove("threat.HIGH");
            assertEquals("High", I18n.t("threat.HIGH"));
            assertEquals("no.such.key", I18n.t("no.such.key", 1));
        } finally {
            fr.setProperty("threat.HIGH", high);
            I18n.use(Lang.EN);
        }
    }
}
