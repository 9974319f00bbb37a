package fr.elnonia.core.tags;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The tags this account wrote by hand, stored locally in a file.
 *
 * The file format is a single map of {@code key → {kind, name, note}}.
 */
public final class PersonalTags {
    /** Personal tag kinds, each with the colour used wherever it is shown. */
    public enum Kind {
        CHEATER('4'), SNIPER('6'), FRIEND('a');

        public final char colorCode;

        Kind(char colorCode) {
            this.colorCode = colorCode;
        }
    }

    /** One local tag. Public fields only, for Gson. */
    public static final class Tag {
        public Kind kind;
        public String name;
        /** Free text, clipped and stripped of formatting codes when set. */
        public String note;

        /**
         * Builds a tag directly, so the kind check, the limit and note clipping of set() do not
         * apply.
         */
        public static Tag sample(Kind kind, String name, String note) {
            return new Tag(kind, name, note);
        }

        Tag(Kind kind, String name, String note) {
            this.kind = kind;
            this.name = name;
            this.note = note;
        }
    }

    /**
     * The same limit applies in set() and in load().
     */
    static final int MAX_TAGS = 2_000;
    static final int MAX_NOTE = 80;

    private static final Type FILE_TYPE =
            new TypeToken<LinkedHashMap<String, Tag>>() { }.getType();
    private static final Gson GSON = new Gson();

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** Key under which a tag is stored by player name. */
    public static String nameKey(String name) {
        // ROOT keeps the key independent of the default locale, so "Alex" and "ALEX" both map to
        // "name:alex".
        return "name:" + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Sets (or replaces) the tag kept under {@code key}. Cheater tags and new
     * tags past the limit are refused.
     */
    public boolean set(String key, String name, Kind kind, String note) {
        if (kind == Kind.CHEATER) {
            return false;
        }
        // Only a new key counts against the limit. Replacing a key that already exists is allowed
        // even at 2,000 tags.
        if (!tags.containsKey(key) && tags.size() >= MAX_TAGS) {
            return false;
        }
        // A null note is stored as "". The '§' swap keeps formatting codes out of the note, and
        // trimming comes before clipping: a 100-character note keeps its first 80.
        String clean = note == null ? "" : note.replace('§', ' ').trim();
        if (clean.length() > MAX_NOTE) {
            clean = clean.substring(0, MAX_NOTE);
        }
        // A player keeps a single tag: an old tag under his name goes.
        tags.remove(nameKey(name));
        tags.put(key, new Tag(kind, name, clean));
        return true;
    }

    /** Removes a tag by key or by name. Returns whether one existed. */
    public boolean remove(String key, String name) {
        // Both removals always run, so a tag under the key and a tag under the name both go.
        boolean removedKey = tags.remove(key) != null;
        boolean removedName = tags.remove(nameKey(name)) != null;
        // Otherwise look for a tag stored under another key with the same name.
        if (!removedKey && !removedName) {
            String wanted = name.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Tag> e : tags.entrySet()) {
                if (e.getValue().name != null
                        && e.getValue().name.toLowerCase(Locale.ROOT).equals(wanted)) {
                    // Returning straight after the removal avoids touching the iterator again.
                    // Only the first match goes.
                    tags.remove(e.getKey());
                    return true;
                }
            }
        }
        return removedKey || removedName;
    }

    public Tag get(String key, String name) {
        Tag t = tags.get(key);
        if (t == null) {
            t = tags.get(nameKey(name));
        }
        // Cheater tags read from the file stay stored but are never returned here.
        return t != null && t.kind != Kind.CHEATER ? t : null;
    }

    public Map<String, Tag> all() {
        // This is a read-only view over the live map, not a copy.
        return Collections.unmodifiableMap(tags);
    }

    public static PersonalTags load(File file) {
        PersonalTags personal = new PersonalTags();
        // A missing file or one over 1,048,576 bytes gives an empty set, the same as an unreadable
        // one.
        if (!file.isFile() || file.length() > 1_048_576) {
            return personal;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            Map<String, Tag> stored = GSON.fromJson(reader, FILE_TYPE);
            if (stored != null) {
                for (Map.Entry<String, Tag> e : stored.entrySet()) {
                    Tag t = e.getValue();
                    // Entries past MAX_TAGS are dropped in file order. CHEATER kinds are accepted
                    // here.
                    if (e.getKey() == null || t == null || t.kind == null
                            || personal.tags.size() >= MAX_TAGS) {
                        continue;
                    }
                    // Null name and note become "". Notes are not clipped again here.
                    personal.tags.put(e.getKey(), new Tag(t.kind,
                            t.name == null ? "" : t.name,
                            t.note == null ? "" : t.note));
                }
            }
        } catch (IOException | JsonParseException | ClassCastException e) {
            // Unreadable file: start from an empty tag set rather than crash.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                    // Nothing to recover.
                }
            }
        }
        return personal;
    }

    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // The new content goes to a sibling ".tmp" file first, so a failure while writing leaves
        // the old file untouched.
        File tmp = new File(file.getPath() + ".tmp");
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            GSON.toJson(tags, FILE_TYPE, writer);
        } finally {
            writer.close();
        }
        // The old file is deleted first because File.renameTo may refuse to overwrite an existing
        // target.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
