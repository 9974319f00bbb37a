package fr.elnonia.core.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The client of the mod's own backend. Blocking: call it off the render thread. No method
 * throws; a failure comes back as the value each method documents.
 *
 * <p>HTTP contract (JSON both ways, base address from the system property {@code lookout.api}):
 * <ul>
 * <li>POST /v1/players {@code {"uuids":[32 hex…]}} → 200 {@code {"players":{"<32hex>":PlayerResult}}}</li>
 * <li>POST /v1/rbw {@code {"names":[…]}} → 200 {@code {"players":{"<lower name>":RbwStats|null}}}</li>
 * <li>POST /v1/users {@code {"uuids":[…]}} → 200 {@code {"users":["<32hex>",…]}}</li>
 * <li>GET /v1/remote → 200 {@code {"flags":{},"badges":{},"cheaters":{},"latest":"…","heights":{}}}</li>
 * <li>GET /v1/leaderboards → 200 {@code {"boards":{"<board>":[LbRow…]}}}</li>
 * <li>GET /v1/linked?uuid=&amp;name= → 200 {@code {"linked":true|false}}</li>
 * <li>POST /v1/reports {@code {"reporterUuid","reporter","name","cheats":[…],"proof","gameId","video","note","evidence"}}
 * → {@code {"status":"ok"|"bad_note"|"not_linked"|…}}, the status also on 4xx</li>
 * <li>POST /v1/heights {@code {"uuid","map","y"}} → {@code {"status":"ok"}}</li>
 * <li>POST /v1/bugs {@code {"uuid","name","text","diagnostics"}} → {@code {"status":"ok"}}</li>
 * <li>POST /v1/pings {@code {"uuid","ms"?,"uuids":[…]}} → 200 {@code {"pings":{"<32hex>":ms}}}</li>
 * </ul>
 * 429 means the service is throttling this client.
 */
public final class LookoutApi {

    /** One leaderboard line. */
    public static final class LbRow {
        public String name;
        /** 1-based; 0 or less when unknown. */
        public int pos;
        /** The ranked rank name, or null. */
        public String rank;
        public int elo;
        /** The value the board is sorted by. */
        public double value;

        public LbRow() {}
    }

    /** What the service tells every client: switches, badges, verified cheaters, heights. */
    public static final class Remote {
        /** Feature switches; a feature not listed is allowed. */
        public Map<String, Boolean> flags;
        /** Dashless uuid to badge id. */
        public Map<String, String> badges;
        /** Lowercase name to the verified cheat. */
        public Map<String, String> cheaters;
        /** The latest mod version, or null. */
        public String latest;
        /** Map key to height limit. */
        public Map<String, Integer> heights;
    }

    private static final Gson GSON = new Gson();

    private final HttpTransport http;
    private final String base;

    public LookoutApi(HttpTransport http) {
        this.http = http;
        this.base = address("lookout.api", "https://api.mod.example");
    }

    /**
     * Stats by dashless uuid. Never null: on a failure every key maps to an unavailable result,
     * with the reason "rate_limited" when the service is throttling. Keys the answer leaves out
     * are absent.
     */
    public Map<String, PlayerResult> players(List<String> keys) {
        Map<String, PlayerResult> out = new HashMap<String, PlayerResult>();
        if (keys.isEmpty()) {
            return out;
        }
        String reason;
        try {
            JsonObject req = new JsonObject();
            req.add("uuids", array(keys));
            HttpTransport.Response res = post("/v1/players", req);
            if (res.status == 200) {
                JsonObject players = object(res.body).getAsJsonObject("players");
                if (players != null) {
                    for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                        PlayerResult r = GSON.fromJson(e.getValue(), PlayerResult.class);
                        if (r != null) {
                            out.put(e.getKey(), r);
                        }
                    }
                }
                return out;
            }
            reason = res.status == 429 ? "rate_limited" : "http_" + res.status;
        } catch (IOException e) {
            reason = "unreachable";
        } catch (RuntimeException e) {
            reason = "bad_answer";
        }
        out.clear();
        for (String key : keys) {
            out.put(key, PlayerResult.unavailable(reason));
        }
        return out;
    }

    /**
     * Ranked stats by lowercase name; a null value means the name never played. Null when the
     * request failed.
     */
    public Map<String, RbwStats> rbw(List<String> names) {
        try {
            JsonObject req = new JsonObject();
            req.add("names", array(names));
            HttpTransport.Response res = post("/v1/rbw", req);
            if (res.status != 200) {
                return null;
            }
            JsonObject players = object(res.body).getAsJsonObject("players");
            if (players == null) {
                return null;
            }
            Map<String, RbwStats> out = new HashMap<String, RbwStats>();
            for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().isJsonNull() ? null
                        : GSON.fromJson(e.getValue(), RbwStats.class));
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Which of these dashless uuids run the mod, in the same form. Null when the request failed. */
    public Set<String> lookoutUsers(List<String> keys) {
        try {
            JsonObject req = new JsonObject();
            req.add("uuids", array(keys));
            HttpTransport.Response res = post("/v1/users", req);
            if (res.status != 200) {
                return null;
            }
            JsonArray users = object(res.body).getAsJsonArray("users");
            if (users == null) {
                return null;
            }
            Set<String> out = new LinkedHashSet<String>();
            for (JsonElement u : users) {
                out.add(u.getAsString().toLowerCase(Locale.ROOT));
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The shared switches and lists. Never null: a failure gives empty maps and no version. */
    public Remote remote() {
        Remote r = null;
        try {
            HttpTransport.Response res = get("/v1/remote");
            if (res.status == 200) {
                r = GSON.fromJson(object(res.body), Remote.class);
            }
        } catch (IOException | RuntimeException e) {
            r = null;
        }
        if (r == null) {
            r = new Remote();
        }
        if (r.flags == null) r.flags = new LinkedHashMap<String, Boolean>();
        if (r.badges == null) r.badges = new LinkedHashMap<String, String>();
        if (r.cheaters == null) r.cheaters = new LinkedHashMap<String, String>();
        if (r.heights == null) r.heights = new LinkedHashMap<String, Integer>();
        return r;
    }

    /** Every board by its key, each best first. Null when the request failed. */
    public Map<String, List<LbRow>> leaderboards() {
        try {
            HttpTransport.Response res = get("/v1/leaderboards");
            if (res.status != 200) {
                return null;
            }
            JsonObject boards = object(res.body).getAsJsonObject("boards");
            if (boards == null) {
                return null;
            }
            Map<String, List<LbRow>> out = new LinkedHashMap<String, List<LbRow>>();
            for (Map.Entry<String, JsonElement> e : boards.entrySet()) {
                List<LbRow> rows = new ArrayList<LbRow>();
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    rows.add(GSON.fromJson(row, LbRow.class));
                }
                out.put(e.getKey(), rows);
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Shares the own ping ({@code ms}, left out when not above 0) and asks for these players'
     * pings, by dashless uuid. Players without a shared ping are absent; a failure gives none.
     */
    public Map<String, Integer> pings(String uuid32, int ms, List<String> keys) {
        Map<String, Integer> out = new HashMap<String, Integer>();
        try {
            JsonObject req = new JsonObject();
            req.addProperty("uuid", uuid32);
            if (ms > 0) req.addProperty("ms", Integer.valueOf(ms));
            req.add("uuids", array(keys));
            HttpTransport.Response res = post("/v1/pings", req);
            JsonObject pings = res.status == 200 ? object(res.body).getAsJsonObject("pings") : null;
            if (pings != null) {
                for (Map.Entry<String, JsonElement> e : pings.entrySet()) {
                    out.put(e.getKey(), Integer.valueOf(e.getValue().getAsInt()));
                }
            }
            return out;
        } catch (IOException | RuntimeException e) {
            return new HashMap<String, Integer>();
        }
    }

    /** Whether this account is linked to the service; null when that is not known. */
    public Boolean linked(String uuid32, String name) {
        try {
            HttpTransport.Response res = get("/v1/linked?uuid=" + encode(uuid32) + "&name=" + encode(name));
            if (res.status != 200) {
                return null;
            }
            JsonElement linked = object(res.body).get("linked");
            return linked == null || linked.isJsonNull() ? null : Boolean.valueOf(linked.getAsBoolean());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Sends a cheater report; the service's status, or "failed" when it gave none. */
    public String report(String reporterUuid32, String reporter, String name, List<String> cheats,
                         String proof, String gameId, String video, String note, String evidence) {
        JsonObject req = new JsonObject();
        req.addProperty("reporterUuid", reporterUuid32);
        req.addProperty("reporter", reporter);
        req.addProperty("name", name);
        req.add("cheats", array(cheats == null ? Collections.<String>emptyList() : cheats));
        req.addProperty("proof", proof);
        req.addProperty("gameId", gameId);
        req.addProperty("video", video);
        req.addProperty("note", note);
        req.addProperty("evidence", evidence);
        return status("/v1/reports", req);
    }

    /** Shares a height limit learned on a map. The answer is not read. */
    public void shareHeight(String uuid32, String mapKey, int y) {
        JsonObject req = new JsonObject();
        req.addProperty("uuid", uuid32);
        req.addProperty("map", mapKey);
        req.addProperty("y", Integer.valueOf(y));
        status("/v1/heights", req);
    }

    /** Sends a bug report; the service's status, or "failed" when it gave none. */
    public String bug(String uuid32, String name, String text, String diagnostics) {
        JsonObject req = new JsonObject();
        req.addProperty("uuid", uuid32);
        req.addProperty("name", name);
        req.addProperty("text", text);
        req.addProperty("diagnostics", diagnostics);
        return status("/v1/bugs", req);
    }

    /** Posts and reads {"status":…}, whatever the HTTP status; "failed" without one. */
    private String status(String path, JsonObject req) {
        try {
            JsonElement s = object(post(path, req).body).get("status");
            return s == null || s.isJsonNull() ? "failed" : s.getAsString();
        } catch (IOException | RuntimeException e) {
            return "failed";
        }
    }

    private HttpTransport.Response get(String path) throws IOException {
        return http.send("GET", base + path, headers(), null);
    }

    private HttpTransport.Response post(String path, JsonObject body) throws IOException {
        return http.send("POST", base + path, headers(), body.toString());
    }

    /** The address in this system property, without a trailing slash. */
    static String address(String property, String fallback) {
        String b = System.getProperty(property, fallback);
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Lookout (+https://client.example)");
        return headers;
    }

    /** The body as a JSON object; anything else throws a RuntimeException. */
    private static JsonObject object(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(new JsonPrimitive(v));
        }
        return a;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
