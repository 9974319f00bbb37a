// Stand-in data for the Lookout backend, Mojang and Urchin: the file the stand-in services answer from.
package lookout.start;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The data file (stubs/start/data.json), read once at start. The services change it only in
 * memory (a stored report, a learned height), so the file stays as the user wrote it.
 * Every access is made under the object's lock.
 */
final class Data {

    final JsonObject root;
    /** One line per request the HTTP stand-ins answered; the example prints and empties it. */
    final Queue<String> calls = new ConcurrentLinkedQueue<>();

    private Data(JsonObject root) {
        this.root = root;
    }

    static Data load(File file) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Data(new JsonParser().parse(in).getAsJsonObject());
        }
    }

    /** The players array, each {uuid, name, bedwars: BedwarsStats, rbw: RbwStats, ping: the ms shared for it}. */
    synchronized List<JsonObject> players() {
        List<JsonObject> all = new ArrayList<>();
        if (root.has("players")) for (JsonElement e : root.getAsJsonArray("players")) all.add(e.getAsJsonObject());
        return all;
    }

    /** The player with this uuid (dashes ignored), or null. */
    synchronized JsonObject byUuid(String uuid) {
        String key = uuid.replace("-", "");
        for (JsonObject p : players()) if (p.get("uuid").getAsString().replace("-", "").equalsIgnoreCase(key)) return p;
        return null;
    }

    /** The player with this name, ignoring case, or null. */
    synchronized JsonObject byName(String name) {
        for (JsonObject p : players()) if (p.get("name").getAsString().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The object under this top-level key, created empty when the file has none. */
    synchronized JsonObject object(String key) {
        if (!root.has(key) || !root.get(key).isJsonObject()) root.add(key, new JsonObject());
        return root.getAsJsonObject(key);
    }

    /** Whether the array under this top-level key holds the string, ignoring case. */
    synchronized boolean listed(String key, String value) {
        if (!root.has(key)) return false;
        for (JsonElement e : root.getAsJsonArray(key)) if (e.getAsString().equalsIgnoreCase(value)) return true;
        return false;
    }
}
