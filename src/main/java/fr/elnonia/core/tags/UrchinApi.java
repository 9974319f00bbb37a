package fr.elnonia.core.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import fr.elnonia.core.api.HttpTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The piece of the Urchin API this client knows: all the tags of one
 * player, through its v3 endpoint, authenticated by an API key.
 */
public final class UrchinApi {
    /** The public API. Kept https: the key travels in a header. */
    public static final String HOST = System.getProperty("lookout.urchin", "https://api.urchin.gg");

    /**
     * What one lookup tells the display. A rejected key is a known state, not
     * an error: it is returned rather than thrown.
     */
    public static final class Result {
        /** The tags found, empty when there are none. */
        public final List<UrchinTag> tags;
        /** The service rejected the key (401/403): stop using it. */
        public final boolean invalidKey;

        public static final Result INVALID_KEY = new Result(Collections.emptyList(), true);

        Result(List<UrchinTag> tags, boolean invalidKey) {
            this.tags = tags;
            this.invalidKey = invalidKey;
        }
    }

    private final HttpTransport http;

    public UrchinApi(HttpTransport http) {
        this.http = http;
    }

    /**
     * Looks the player up: 200 parses tags, 404 means Urchin knows nothing
     * about this uuid (a clean player, not an error), a rejected key is
     * reported, and anything else raises — an unreadable answer must not be
     * mistaken for an empty one.
     */
    public Result tags(String uuid, String key) throws IOException {
        // Anything that is not a uuid is refused before any request is sent.
        if (!uuid.matches("[0-9a-fA-F-]{32,36}")) {
            // Thrown as IOException so the caller treats it like any other failed lookup. The
            // pattern accepts 32 to 36 hex digits or dashes.
            throw new IOException("bad uuid");
        }
        Map<String, String> headers = new HashMap<String, String>();
        // A pasted key often carries whitespace; only the exact key works.
        headers.put("X-API-Key", key.trim());
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Lookout (+https://client.example)");
        HttpTransport.Response res = http.send("GET",
                HOST + "/v3/player/tags?player=" + uuid.replace("-", ""), headers, null);
        // A rejected key is checked first and is reported as a result, not thrown.
        if (res.status == 401 || res.status == 403) {
            return Result.INVALID_KEY;
        }
        if (res.status == 404) {
            return new Result(Collections.emptyList(), false);
        }
        if (res.status != 200) {
            throw new IOException("Urchin answered " + res.status);
        }
        return new Result(parse(res.body), false);
    }

    /** Parses the v3 answer: {@code {"tags":[{tag_type,reason,added_on}]}}. */
    static List<UrchinTag> parse(String body) throws IOException {
        try {
            // A body that is not an object throws IllegalStateException, which becomes an
            // IOException below.
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            JsonArray array = json.getAsJsonArray("tags");
            List<UrchinTag> tags = new ArrayList<UrchinTag>();
            // A missing "tags" field reads as no tags, the same as a 404.
            if (array == null) {
                return tags;
            }
            for (JsonElement e : array) {
                // Items that are not objects are skipped and not counted toward the cap.
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject t = e.getAsJsonObject();
                tags.add(new UrchinTag(string(t, "tag_type"), string(t, "reason"),
                        millis(t, "added_on")));
                // The check comes after the add, so at most 20 tags are returned.
                if (tags.size() >= 20) {
                    break; // caps the list at 20 tags
                }
            }
            return tags;
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            throw new IOException("unreadable Urchin answer", e);
        }
    }

    private static String string(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** Stamps small enough to be seconds are turned into milliseconds. */
    private static long millis(JsonObject o, String field) {
        JsonElement v = o.get(field);
        if (v == null || v.isJsonNull()) {
            return 0L;
        }
        long n = v.getAsLong();
        // Values under 10^11 are taken as seconds: 1_700_000_000 becomes 1_700_000_000_000. Larger
        // values are kept as milliseconds.
        return n < 100_000_000_000L ? n * 1_000L : n;
    }
}
