// Stand-in for Mojang's name lookup (GET /users/profiles/minecraft/<name>), answered from the data file.
package lookout.start;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A name held by the data file is a registered account with that uuid; any other name has none. */
final class Mojang {

    private final Data data;

    Mojang(Data data) {
        this.data = data;
    }

    /** Starts the server and returns its base URL. */
    String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/users/profiles/minecraft/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/users/profiles/minecraft/".length());
            JsonObject p = data.byName(name);
            if (p == null) {
                data.calls.add("mojang " + name + " -> 204 no such account");
                Backend.answer(ex, 204, null);
                return;
            }
            JsonObject out = new JsonObject();
            out.addProperty("id", p.get("uuid").getAsString().replace("-", ""));
            out.addProperty("name", p.get("name").getAsString());
            data.calls.add("mojang " + name + " -> " + out);
            Backend.answer(ex, 200, out.toString());
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
