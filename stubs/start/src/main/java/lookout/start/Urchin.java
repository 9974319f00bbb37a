// Stand-in for Urchin's tag lookup (GET /v3/player/tags?player=<uuid32>, key in X-API-Key), answered from the data file.
package lookout.start;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * The data file's "urchin" object holds the accepted key and the tags per uuid:
 * {"key": "...", "tags": {"<uuid32>": [{"tag_type", "reason", "added_on"}]}}.
 * A wrong or missing key is refused with 401; a uuid without tags is 404.
 */
final class Urchin {

    private final Data data;

    Urchin(Data data) {
        this.data = data;
    }

    /** Starts the server and returns its base URL. */
    String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v3/player/tags", ex -> {
            String uuid = Backend.query(ex, "player").replace("-", "").toLowerCase(Locale.ROOT);
            String key = ex.getRequestHeaders().getFirst("X-API-Key");
            JsonObject out;
            int status;
            synchronized (data) {
                JsonObject urchin = data.object("urchin");
                if (key == null || !urchin.has("key") || !urchin.get("key").getAsString().equals(key)) {
                    status = 401;
                    out = error("invalid key");
                } else if (!urchin.has("tags") || !urchin.getAsJsonObject("tags").has(uuid)) {
                    status = 404;
                    out = error("no tags");
                } else {
                    status = 200;
                    out = new JsonObject();
                    out.add("tags", urchin.getAsJsonObject("tags").get(uuid));
                }
            }
            data.calls.add("urchin " + uuid + " -> " + status + " " + Backend.shorten(out.toString()));
            Backend.answer(ex, status, out.toString());
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static JsonObject error(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("detail", text);
        return out;
    }
}
