/*
 * Checks the configuration layer: tab presets, themes and custom presets applied to a
 * LookoutConfig, saving and loading it as a JSON file, the panel layout map, row highlight bands
 * and the Accent colour helpers. Each test builds fresh LookoutConfig objects. Only the Accent
 * test touches static state, and it puts that state back in a finally block.
 */
package fr.elnonia.core.config;

import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    /**
     * JUnit injects a new empty folder for each test and deletes it afterwards, so a saved file
     * never carries over between tests.
     */
    @TempDir
    File dir;

    @Test
    void overlayStylesAndThemesMatchWhatTheyApply() {
        // A default config must match both CLASSIC and CLEAN, and the bad-file test below counts
        // on the first of these.
        assertTrue(OverlayPreset.CLASSIC.matches(new LookoutConfig()));
        assertTrue(Theme.CLEAN.matches(new LookoutConfig()));
        for (OverlayPreset p : OverlayPreset.values()) {
            LookoutConfig c = new LookoutConfig();
            // MINIMAL goes first, so each preset has to overwrite everything it checks. The
            // assertions then show CLASSIC matching only when CLASSIC itself was the preset
            // applied.
            OverlayPreset.MINIMAL.apply(c);
            p.apply(c);
            assertTrue(p.matches(c), p.name());
            assertEquals(p == OverlayPreset.CLASSIC, OverlayPreset.CLASSIC.matches(c), p.name());
        }
        for (Theme t : Theme.values()) {
            LookoutConfig c = new LookoutConfig();
            c.applyTheme(t);
            // applyTheme must record the theme, so that theme() returns that same constant.
            assertSame(t, c.theme());
            // Every theme's HUD panels are about as see-through as its tab.
            assertTrue(t.tabOpacity - c.hudOpacity <= 12, t.name());
            // Switching the tab style keeps the theme's look.
            OverlayPreset.CLASSIC.apply(c);
            assertTrue(t.matches(c), t.name());
        }
    }

    @Test
    void customPresetRoundTripsThroughTheSavedFileAndIsClamped() throws IOException {
        LookoutConfig c = new LookoutConfig();
        // The THREAT sort expected after loading can only come from this preset, since no other
        // step here sets sort.
        OverlayPreset.COMPETITIVE.apply(c);
        c.applyTheme(Theme.GLASS);
        c.highlightParty = true;
        c.skywarsColumns = Arrays.asList(Column.NAME, Column.WINS);
        // capture strips section-sign formatting codes from the name, so "§cMy §lsetup" becomes
        // "My setup".
        CustomPreset mine = CustomPreset.capture("§cMy §lsetup", c);
        assertEquals("My setup", mine.name);
        c.presets.add(mine);
        File file = new File(dir, "lookout.json");
        c.save(file);
        // No lookout.json.tmp sibling may be left once save returns.
        assertFalse(new File(dir, "lookout.json.tmp").exists());

        LookoutConfig other = new LookoutConfig();
        CustomPreset loaded = LookoutConfig.load(file).presets.get(0);
        // A fresh config must not match the loaded preset, otherwise the match after apply would
        // prove nothing.
        assertFalse(loaded.matches(other));
        loaded.apply(other);
        assertTrue(loaded.matches(other));
        assertEquals(TabModel.Sort.THREAT, other.sort);
        assertEquals(Arrays.asList(Column.NAME, Column.WINS), other.skywarsColumns);

        // Values put straight into the preset are clamped by apply: opacity 150 becomes 100 and
        // radius -3 becomes 0.
        loaded.tabOpacity = 150;
        loaded.cornerRadius = -3;
        loaded.apply(other);
        assertEquals(100, other.tabOpacity);
        assertEquals(0, other.cornerRadius);
    }

    @Test
    void loadGivesDefaultsForABadFileAndRepairsAHandEditedOne() throws IOException {
        File file = new File(dir, "lookout.json");
        // Unparseable JSON must give defaults rather than throw, and defaults equal the CLASSIC
        // preset.
        write(file, "{not json");
        assertTrue(OverlayPreset.CLASSIC.matches(LookoutConfig.load(file)));

        // Each field is broken in a different way: an unknown enum, unknown list entries,
        // out-of-range numbers, an unknown accent and a null string.
        write(file, "{\"sort\":\"NOPE\",\"columns\":[\"STAR\",\"BOGUS\",\"NAME\"],\"tabScale\":999,"
                + "\"hudX\":-5,\"enderColumns\":0,\"accent\":\"nope\",\"theme\":\"OLIVE\",\"heightLabel\":null}");
        LookoutConfig c = LookoutConfig.load(file);
        // An unknown sort falls back to TEAM, and unknown column names are dropped while the
        // others keep their order.
        assertEquals(TabModel.Sort.TEAM, c.sort);
        assertEquals(Arrays.asList(Column.STAR, Column.NAME), c.columns);
        // 999 clamps to the TAB_SCALE upper bound, hudX -5 rises to 0 and 0 ender columns rises to
        // 1.
        assertEquals(LookoutConfig.TAB_SCALE.max, c.tabScale);
        assertEquals(0, c.hudX);
        assertEquals(1, c.enderColumns);
        // An unknown accent becomes AQUA and a null label becomes the empty string, while the
        // valid OLIVE theme is kept.
        assertEquals("AQUA", c.accent);
        assertEquals("", c.heightLabel);
        assertSame(Theme.OLIVE, c.theme());
        // Fields the file leaves out keep their defaults.
        assertEquals(new LookoutConfig().toastSeconds, c.toastSeconds);
    }

    /**
     * Writes the text as UTF-8 and replaces any earlier content of the file.
     */
    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    void layoutCarriesOnlyPanelNumbersAndClampsThem() {
        LookoutConfig c = new LookoutConfig();
        // capture holds panel positions and scales, but not menu or opacity settings.
        Map<String, Integer> captured = Layout.capture(c);
        assertTrue(captured.keySet().containsAll(Arrays.asList("tabY", "hudX", "pinScale", "teamChestY")));
        assertFalse(captured.containsKey("menuScale") || captured.containsKey("tabOpacity"));

        // The values cover what a parsed map can hold: integers, a double and a string.
        Map<String, Object> stored = new HashMap<String, Object>();
        stored.put("hudScale", 500);
        stored.put("teamX", -20);
        stored.put("pingY", 12.6);
        stored.put("menuScale", 10);
        stored.put("partyX", "left");
        // hudScale 500 clamps to 400, teamX -20 rises to -1, 12.6 rounds to 13, menuScale is not a
        // layout key so it ends at 100 rather than 10, and "left" gives partyX -1.
        Layout.apply(stored, c);
        assertEquals(400, c.hudScale);
        assertEquals(-1, c.teamX);
        assertEquals(13, c.pingY);
        assertEquals(100, c.menuScale);
        assertEquals(-1, c.partyX);
    }

    @Test
    void panelPresetsArrangeEveryPanel() {
        LookoutConfig c = new LookoutConfig();
        // Moving two panels first shows that a preset returns positions it does not set to their
        // defaults, as hudY does.
        c.teamX = 300;
        c.hudY = 200;
        c.applyPanelPreset("mirrored");
        assertEquals(10000, c.teamX);
        assertEquals(0, c.partyX);
        assertEquals(-1, c.teamY);
        assertEquals(new LookoutConfig().hudY, c.hudY);
        c.applyPanelPreset("compact");
        assertEquals(75, c.teamScale);
        assertEquals(-1, c.teamX);
        // An unknown preset name changes nothing, so teamScale is still 75 from compact.
        c.applyPanelPreset("nope");
        assertEquals(75, c.teamScale);
        c.applyPanelPreset("default");
        // "default" must restore every layout field, compared through the captured maps.
        assertEquals(Layout.capture(new LookoutConfig()), Layout.capture(c));
        // Three named presets exist, so adding one means changing this count.
        assertEquals(3, LookoutConfig.PANEL_PRESETS.length);
    }

    @Test
    void rowBandsAndPanelOverridesFollowTheSettings() {
        LookoutConfig c = new LookoutConfig();
        // With the highlight settings off, highlightFor returns 0 (no band) whatever its three
        // flags are.
        assertEquals(0, c.highlightFor(true, true, true));
        c.highlightSelf = true;
        c.highlightParty = true;
        c.highlightPartyColor = "pink";
        // A band is the Highlight rgb under alpha 0x50, which is 80 of 255 or about 31% opaque.
        // The string "pink" selects Highlight.PINK, and with the third flag false no band is
        // drawn.
        assertEquals(0x50000000 | Highlight.YELLOW.rgb, c.highlightFor(true, false, true));
        assertEquals(0, c.highlightFor(false, true, false));
        assertEquals(0x50000000 | Highlight.PINK.rgb, c.highlightFor(false, true, true));

        // A panelBg entry overrides the panel's background, and a panel without one falls back to
        // hudOpacity.
        c.panelBg.put("party", 70);
        assertEquals(70, c.bg("party"));
        assertEquals(c.hudOpacity, c.bg("team"));
        // With cleanFont off, the tab entry in panelInter makes inter true, and ping, which has no
        // entry, reads false.
        c.cleanFont = false;
        c.panelInter.put("tab", true);
        assertTrue(c.inter("tab"));
        assertFalse(c.inter("ping"));
    }

    @Test
    void accentColoursReadAndWriteHex() {
        // parseHex accepts lower case and toHex writes upper case with a leading #. Bad digits and
        // null both give -1.
        assertEquals("#55FFFF", Accent.toHex(Accent.parseHex("#55ffff")));
        assertEquals(-1, Accent.parseHex("#GG0000"));
        assertEquals(-1, Accent.parseHex(null));
        assertSame(Accent.AQUA, Accent.named("nope"));
        // CUSTOM must stay last, and the list may hold at most 11 entries.
        assertSame(Accent.CUSTOM, Accent.values()[Accent.values().length - 1]);
        assertTrue(Accent.values().length <= 11);
        assertEquals('b', Accent.AQUA.chatCode());
        // useCustom and use change static state for the whole JVM, so the finally block puts back
        // AQUA and the custom colour 0x55FFFF.
        Accent.useCustom(0xFF4444);
        Accent.use(Accent.CUSTOM);
        try {
            // The custom colour 0xFF4444 gives chat code §c, argb adds a full alpha byte, and the
            // backdrop's alpha byte is 0.
            assertEquals("§c", Accent.chat());
            assertEquals(0xFFFF4444, Accent.CUSTOM.argb());
            assertEquals(0, Accent.CUSTOM.backdrop() >>> 24);
        } finally {
            Accent.use(Accent.AQUA);
            Accent.useCustom(0x55FFFF);
        }
    }
}
