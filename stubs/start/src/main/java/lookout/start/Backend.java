// Stand-in for the Lookout backend (the HTTP service LookoutApi talks to), answered from the data file.
package lookout.start;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.Ratios;
import fr.elnonia.core.stats.RbwStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * The routes of API.md on a loopback port: players' stats, ranked stats, who runs Lookout, the
 * remote switches, leaderboards, reports, the account-link check, shared heights, shared pings
 * and bugs.
 */
final class Backend {

    /** Nulls are written, since a null ranked profile means "never played". */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Data data;

    Backend(Data data) {
        this.data = data;
    }

    /** Starts the server and returns its base URL, e.g. http://localhost:40123. */
    String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String body = read(ex);
        JsonObject in = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        JsonObject out = new JsonObject();
        int status = 200;
        synchronized (data) {
            switch (route) {
                case "POST /v1/players": out.add("players", players(in.getAsJsonArray("uuids"))); break;
                case "POST /v1/rbw":     out.add("players", rbw(in.getAsJsonArray("names"))); break;
                case "POST /v1/users":   out.add("users", users(in.getAsJsonArray("uuids"))); break;
                case "GET /v1/remote":   out = remote(); break;
                case "GET /v1/leaderboards": out.add("boards", boards()); break;
                case "GET /v1/linked":
                    out.addProperty("linked", data.listed("linked", query(ex, "uuid")));
                    break;
                case "POST /v1/reports": out.addProperty("status", report(in)); break;
                case "POST /v1/heights":
                    data.object("heights").addProperty(in.get("map").getAsString(), in.get("y").getAsInt());
                    out.addProperty("status", "ok");
                    break;
                case "POST /v1/pings": out.add("pings", pings(in)); break;
                case "POST /v1/bugs":
                    store("bugs", in);
                    out.addProperty("status", "ok");
                    break;
                default:
                    status = 404;
                    out.addProperty("status", "no_route");
            }
        }
        data.calls.add("backend " + route + (body.isEmpty() ? "" : " " + shorten(body)) + " -> " + shorten(GSON.toJson(out)));
        answer(ex, status, GSON.toJson(out));
    }

    /** Each uuid: its stored Bed Wars stats, or not_found when the file does not hold it. */
    private JsonObject players(JsonArray uuids) {
        JsonObject out = new JsonObject();
        for (JsonElement u : uuids) {
            JsonObject p = data.byUuid(u.getAsString());
            PlayerResult r = new PlayerResult();
            if (p == null || !p.has("bedwars")) {
                r.status = PlayerResult.NOT_FOUND;
            } else {
                r.status = PlayerResult.OK;
                r.stats = bedwars(p);
            }
            out.add(u.getAsString(), GSON.toJsonTree(r));
        }
        return out;
    }

    /** The stored stats with the identity and the ratios filled in from the counts. */
    private static BedwarsStats bedwars(JsonObject p) {
        BedwarsStats s = GSON.fromJson(p.get("bedwars"), BedwarsStats.class);
        s.uuid = p.get("uuid").getAsString().replace("-", "");
        s.name = p.get("name").getAsString();
        s.fkdr = Ratios.ratio(s.finalKills, s.finalDeaths);
        s.wlr = Ratios.ratio(s.wins, s.losses);
        s.bblr = Ratios.ratio(s.bedsBroken, s.bedsLost);
        s.kdr = Ratios.ratio(s.kills, s.deaths);
        if (s.gamesPlayed == 0) s.gamesPlayed = s.wins + s.losses;
        return s;
    }

    /** Each name (lowercased): its ranked profile, or null for a player who never played ranked. */
    private JsonObject rbw(JsonArray names) {
        JsonObject out = new JsonObject();
        List<RbwStats> ladder = ranked();
        for (JsonElement n : names) {
            JsonObject p = data.byName(n.getAsString());
            RbwStats s = p == null || !p.has("rbw") ? null : rbwOf(p, ladder);
            out.add(n.getAsString().toLowerCase(Locale.ROOT), s == null ? JsonNull.INSTANCE : GSON.toJsonTree(s));
        }
        return out;
    }

    /** The stored profile with rank, games and ladder position worked out from the ELO. */
    private RbwStats rbwOf(JsonObject p, List<RbwStats> ladder) {
        RbwStats s = GSON.fromJson(p.get("rbw"), RbwStats.class);
        s.rank = RbwStats.rankOf(s.elo);
        s.games = s.wins + s.losses;
        int pos = 1;
        for (RbwStats o : ladder) if (o.elo > s.elo) pos++;
        s.position = pos;
        return s;
    }

    /** Every stored ranked profile, as written in the file. */
    private List<RbwStats> ranked() {
        List<RbwStats> all = new ArrayList<>();
        for (JsonObject p : data.players()) if (p.has("rbw")) all.add(GSON.fromJson(p.get("rbw"), RbwStats.class));
        return all;
    }

    /** The asked uuids that are listed as Lookout users. */
    private JsonArray users(JsonArray uuids) {
        JsonArray out = new JsonArray();
        for (JsonElement u : uuids) if (data.listed("lookoutUsers", u.getAsString())) out.add(u);
        return out;
    }

    private JsonObject remote() {
        JsonObject out = new JsonObject();
        for (String key : new String[] {"flags", "badges", "cheaters", "heights"}) out.add(key, data.object(key));
        out.add("latest", data.root.has("latest") ? data.root.get("latest") : JsonNull.INSTANCE);
        return out;
    }

    /**
     * Keeps the sender's ping when it shares one; each asked uuid: the ping its client shared, else
     * the data file's "ping", else nothing.
     */
    private JsonObject pings(JsonObject in) {
        JsonObject shared = data.object("pings");
        if (in.has("ms")) shared.add(in.get("uuid").getAsString().toLowerCase(Locale.ROOT), in.get("ms"));
        JsonObject out = new JsonObject();
        for (JsonElement u : in.getAsJsonArray("uuids")) {
            String id = u.getAsString().toLowerCase(Locale.ROOT);
            JsonObject p = data.byUuid(id);
            JsonElement ms = shared.has(id) ? shared.get(id) : p != null && p.has("ping") ? p.get("ping") : null;
            if (ms != null) out.add(id, ms);
        }
        return out;
    }

    /** Every board, sorted from the stored players, best first. */
    private JsonObject boards() {
        Map<String, ToDoubleFunction<RbwStats>> ranked = new HashMap<>();
        ranked.put("elo", s -> s.elo);
        ranked.put("wins", s -> s.wins);
        ranked.put("mvps", s -> s.mvps);
        ranked.put("streak", s -> s.streak);
        ranked.put("winLossRatio", s -> s.losses == 0 ? s.wins : (double) s.wins / s.losses);
        ranked.put("peakElo", s -> s.peakElo);
        ranked.put("gamesPlayed", s -> s.games);
        ranked.put("losses", s -> s.losses);
        Map<String, ToDoubleFunction<BedwarsStats>> hypixel = new HashMap<>();
        hypixel.put("hx_level", s -> s.star);
        hypixel.put("hx_wins", s -> s.wins);
        hypixel.put("hx_finals", s -> s.finalKills);
        hypixel.put("hx_beds", s -> s.bedsBroken);
        hypixel.put("hx_kills", s -> s.kills);

        List<RbwStats> ladder = ranked();
        List<Object[]> rbwRows = new ArrayList<>();
        List<BedwarsStats> bwRows = new ArrayList<>();
        for (JsonObject p : data.players()) {
            if (p.has("rbw")) rbwRows.add(new Object[] {p.get("name").getAsString(), rbwOf(p, ladder)});
            if (p.has("bedwars")) bwRows.add(bedwars(p));
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, ToDoubleFunction<RbwStats>> b : ranked.entrySet()) {
            ToDoubleFunction<RbwStats> value = b.getValue();
            rbwRows.sort(Comparator.comparingDouble((Object[] r) -> -value.applyAsDouble((RbwStats) r[1])));
            JsonArray rows = new JsonArray();
            for (Object[] r : rbwRows) {
                RbwStats s = (RbwStats) r[1];
                rows.add(row((String) r[0], rows.size() + 1, s.rank, s.elo, value.applyAsDouble(s)));
            }
            out.add(b.getKey(), rows);
        }
        for (Map.Entry<String, ToDoubleFunction<BedwarsStats>> b : hypixel.entrySet()) {
            ToDoubleFunction<BedwarsStats> value = b.getValue();
            bwRows.sort(Comparator.comparingDouble((BedwarsStats s) -> -value.applyAsDouble(s)));
            JsonArray rows = new JsonArray();
            for (BedwarsStats s : bwRows) rows.add(row(s.name, rows.size() + 1, null, 0, value.applyAsDouble(s)));
            out.add(b.getKey(), rows);
        }
        return out;
    }

    private static JsonObject row(String name, int pos, String rank, int elo, double value) {
        JsonObject r = new JsonObject();
        r.addProperty("name", name);
        r.addProperty("pos", pos);
        r.add("rank", rank == null ? JsonNull.INSTANCE : new JsonPrimitive(rank));
        r.addProperty("elo", elo);
        r.addProperty("value", value);
        return r;
    }

    /** A report needs a linked reporter and a note; an accepted one is kept with the others. */
    private String report(JsonObject in) {
        if (!data.listed("linked", in.get("reporterUuid").getAsString())) return "not_linked";
        JsonElement note = in.get("note");
        if (note == null || note.isJsonNull() || note.getAsString().trim().isEmpty()) return "bad_note";
        store("reports", in);
        return "ok";
    }

    private void store(String key, JsonObject item) {
        if (!data.root.has(key)) data.root.add(key, new JsonArray());
        data.root.getAsJsonArray(key).add(item);
    }

    /** Long bodies are cut for the printed call list. */
    static String shorten(String s) {
        return s.length() <= 160 ? s : s.substring(0, 157) + "...";
    }

    /** A query parameter, decoded; "" when absent. */
    static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return "";
    }

    static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends a JSON answer; a null body sends none. */
    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
