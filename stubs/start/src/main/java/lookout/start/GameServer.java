// Stand-in for the game server's status ping (handshake, status, ping/pong), the exchange SelfPing measures.
package lookout.start;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Answers the status exchange of protocol 47 on a loopback port: the handshake is read, a status
 * request gets the status JSON (the data file's "server" motd, online and max), and a ping gets
 * its pong after the data file's server "latencyMs", so the measured ping is that figure.
 */
final class GameServer {

    private final Data data;

    GameServer(Data data) {
        this.data = data;
    }

    /** Starts listening and returns the port. */
    int start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "game server stand-in connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "game server stand-in");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Handshake: id 0, protocol, host, port, next state. Only the status state is served.
            readVarInt(in);
            // Only a handshake in the current packet form is read here; a legacy ping that opens
            // with the byte 0xFE gets no answer, though a vanilla server answers one.
            if (readVarInt(in) != 0x00) return;
            readVarInt(in);
            in.readFully(new byte[readVarInt(in)]);
            in.readUnsignedShort();
            if (readVarInt(in) != 1) return;
            while (true) {
                int len = readVarInt(in);
                int id = readVarInt(in);
                if (id == 0x00 && len == 1) {
                    byte[] json = status().getBytes(StandardCharsets.UTF_8);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(b);
                    writeVarInt(d, 0x00);
                    writeVarInt(d, json.length);
                    d.write(json);
                    packet(out, b.toByteArray());
                } else if (id == 0x01 && len == 9) {
                    long token = in.readLong();
                    // The pong is held back for latencyMs before it goes out, where a vanilla
                    // server echoes the token at once, so the client's measured time is that delay
                    // plus the loopback round trip.
                    Thread.sleep(latency());
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(b);
                    writeVarInt(d, 0x01);
                    d.writeLong(token);
                    packet(out, b.toByteArray());
                    return;
                } else {
                    return;
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // The client went away or sent something else: the connection just ends.
        }
    }

    private String status() {
        JsonObject server;
        synchronized (data) {
            server = data.object("server");
        }
        // The version is fixed at 1.8.9 and protocol 47 whatever client connects, and the players
        // object never carries a sample list, which a vanilla server fills with some of the
        // players online.
        JsonObject version = new JsonObject();
        version.addProperty("name", "1.8.9");
        version.addProperty("protocol", 47);
        JsonObject players = new JsonObject();
        players.addProperty("max", server.has("max") ? server.get("max").getAsInt() : 100);
        players.addProperty("online", server.has("online") ? server.get("online").getAsInt() : 0);
        JsonObject description = new JsonObject();
        description.addProperty("text", server.has("motd") ? server.get("motd").getAsString() : "");
        JsonObject out = new JsonObject();
        out.add("version", version);
        out.add("players", players);
        out.add("description", description);
        return out.toString();
    }

    private long latency() {
        synchronized (data) {
            JsonObject server = data.object("server");
            return server.has("latencyMs") ? server.get("latencyMs").getAsLong() : 0L;
        }
    }

    private static void packet(DataOutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        writeVarInt(d, body.length);
        d.write(body);
        out.write(b.toByteArray());
        out.flush();
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            value |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("varint too long");
    }
}
