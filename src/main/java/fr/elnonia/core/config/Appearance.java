package fr.elnonia.core.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The player's chosen look, stored on their own machine as a Gson document.
 *
 * <p>It holds the colour scheme, the custom colour, and (best effort) the tab
 * size. Absent or unreadable falls back to the defaults, with no error shown.
 *
 * <p>The tab scale is nullable on purpose, to distinguish "never set in this
 * file" from every value including the default. A file without it therefore
 * falls back to the size the layout file already has.
 */
public final class Appearance {

    private final static Gson GSON = new Gson();

    public String accent = Accent.AQUA.name();
    public String custom = "#55FFFF";
    /** Tab width in percent, or null to leave {@code lookout.json}'s size alone. */
    public Integer tabScale;

    /** The saved look, or null when there is no usable file. */
    public static Appearance load(File file) {
        // A missing file, a directory, or anything over 4096 bytes is rejected before parsing.
        if (!file.isFile() || file.length() > 4096) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Gson builds the object through its no-argument constructor, so fields absent from
            // the file keep the defaults above.
            Appearance a = GSON.fromJson(reader, Appearance.class);
            // An empty document parses to null.
            if (a == null) {
                return null;
            }
            // A hand edited file keeps working and cannot leave a colour set no scheme matches.
            a.accent = Accent.named(a.accent).name();
            // A negative result means the colour text could not be read as hex.
            if (Accent.parseHex(a.custom) < 0) {
                a.custom = "#55FFFF";
            }
            if (a.tabScale != null) {
                a.tabScale = LookoutConfig.TAB_SCALE.clamp(a.tabScale);
            }
            return a;
        } catch (IOException | JsonParseException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes just the colour scheme, keeping whatever tab size is already saved. */
    public static void save(File file, Accent accent) throws IOException {
        save(file, accent, Accent.custom());
    }

    /**
     * Writes the colour scheme, preserving the tab size already saved so that
     * recolouring never forgets how big the player wanted the tab.
     */
    public static void save(File file, Accent accent, int customRgb) throws IOException {
        // A missing or unreadable file leaves tabScale null, which keeps the fallback to
        // lookout.json.
        Appearance old = load(file);
        save(file, accent, customRgb, old == null ? null : old.tabScale);
    }

    /**
     * Writes the whole look at once. A {@code null} {@code tabScale} records that
     * the size was never explicitly chosen, so it still falls back to
     * {@code lookout.json}'s size.
     */
    public static void save(File file, Accent accent, int customRgb, Integer tabScale) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        Appearance a = new Appearance();
        a.accent = accent.name();
        a.custom = Accent.toHex(customRgb);
        a.tabScale = tabScale;
        // The content goes to a sibling ".tmp" file first, so a failed write leaves the saved file
        // untouched.
        File tmp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            GSON.toJson(a, writer);
        } finally {
            // The writer is closed before the rename so that all the content is on disk.
            writer.close();
        }
        // renameTo may not overwrite an existing file, so the old one goes first.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
