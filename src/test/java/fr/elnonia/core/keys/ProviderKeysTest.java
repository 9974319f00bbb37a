/*
 * Checks ProviderKeys, which holds an API key and a check status for each provider. It covers
 * which key shapes are accepted, when a status survives a key change, masking for display, and a
 * JSON file round trip. Malformed, invalid and oversized files must load as empty rather than
 * fail.
 */
package fr.elnonia.core.keys;

import fr.elnonia.core.keys.ProviderKeys.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static fr.elnonia.core.keys.ProviderKeys.Provider.URCHIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProviderKeysTest {

    @TempDir
    File dir;

    @Test
    void onlyWellShapedKeysAreKeptAndOnlyAChangedKeyLosesItsVerdict() {
        // Surrounding spaces are trimmed before the check, hyphen and underscore are allowed, and
        // "abcdefg" is rejected.
        assertTrue(ProviderKeys.valid(" abcd-EF_9 "));
        assertFalse(ProviderKeys.valid("abcdefg"));

        ProviderKeys keys = new ProviderKeys();
        // set and setStatus return whether anything changed, and a status cannot be set while
        // there is no key.
        assertFalse(keys.setStatus(URCHIN, Status.OK));
        assertTrue(keys.set(URCHIN, " key-12345 "));
        assertEquals("key-12345", keys.get(URCHIN));
        assertTrue(keys.setStatus(URCHIN, Status.OK));
        assertFalse(keys.setStatus(URCHIN, Status.OK));
        // A bad key is refused and the stored one stays. Setting the same key again returns true
        // yet keeps OK, and only a different key goes back to UNCHECKED.
        assertFalse(keys.set(URCHIN, "bad key!"));
        assertTrue(keys.set(URCHIN, "key-12345"));
        assertEquals(Status.OK, keys.status(URCHIN));
        assertTrue(keys.set(URCHIN, "key-67890"));
        assertEquals(Status.UNCHECKED, keys.status(URCHIN));
        // null clears the key to the empty string.
        assertTrue(keys.set(URCHIN, null));
        assertEquals("", keys.get(URCHIN));

        // Only the last four characters show, lower-cased, behind four dots, so a four-character
        // key shows none of its own characters.
        assertEquals("••••efgh", ProviderKeys.masked("abcdEFGH"));
        assertEquals("••••", ProviderKeys.masked("abcd"));
    }

    @Test
    void theFileRoundTripsAndABadOneReadsAsAFirstRun() throws IOException {
        // The sub folder does not exist yet, so save has to create it.
        File file = new File(dir, "sub/keys.json");
        ProviderKeys keys = new ProviderKeys();
        keys.set(URCHIN, "key-12345");
        keys.setStatus(URCHIN, Status.REFUSED);
        keys.save(file);
        ProviderKeys back = ProviderKeys.load(file);
        assertEquals("key-12345", back.get(URCHIN));
        assertEquals(Status.REFUSED, back.status(URCHIN));

        // A stored key of the wrong shape is dropped along with its OK status, and an unknown
        // status name reads as UNCHECKED.
        write(file, "{\"keys\":{\"urchin\":\"bad key\"},\"status\":{\"urchin\":\"OK\"}}");
        assertEquals("", ProviderKeys.load(file).get(URCHIN));
        assertEquals(Status.UNCHECKED, ProviderKeys.load(file).status(URCHIN));
        write(file, "{\"keys\":{\"urchin\":\"key-12345\"},\"status\":{\"urchin\":\"MAYBE\"}}");
        assertEquals(Status.UNCHECKED, ProviderKeys.load(file).status(URCHIN));
        write(file, "{\"keys\":");
        assertEquals("", ProviderKeys.load(file).get(URCHIN));
        // Even a well-formed file loads as empty once it is padded past 65536 bytes.
        StringBuilder big = new StringBuilder("{\"keys\":{\"urchin\":\"key-12345\"}}");
        while (big.length() <= 65536) big.append(' ');
        write(file, big.toString());
        assertEquals("", ProviderKeys.load(file).get(URCHIN));
    }

    private static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
