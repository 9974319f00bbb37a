/*
 * Checks ServerGate and SelfPing. ServerGate decides from a server address or text lines whether
 * the client is on a known server. SelfPing measures round-trip time with the Minecraft status
 * protocol against a loopback server that statusServer runs on a daemon thread, with varInt
 * writing the protocol's length prefixes. Tracking in SelfPing is static, so each test stops it
 * with track(null).
 */
package fr.elnonia.core.net;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetTest {

    @Test
    void theGateOpensOnlyForKnownDomainsInTheAddressOrServerLines() {
        // A port, surrounding spaces, upper case and a trailing dot are accepted. Look-alike
        // names, a known domain used as a prefix, extra colon parts and null are refused.
        for (String yes : new String[] {"mc.hypixel.net:25565", " HYPIXEL.NET. ", "hypixel.io", "eu.compmc.net"}) {
            assertTrue(ServerGate.knownAddress(yes), yes);
        }
        for (String no : new String[] {"myhypixel.net", "hypixel.net.evil.com", "x:mc.hypixel.net:1", null}) {
            assertFalse(ServerGate.knownAddress(no), no);
        }
        // brandLine finds a whole known domain inside coloured text, but not one that is part of a
        // longer name.
        assertTrue(ServerGate.brandLine("§aPlay at §6MC.HYPIXEL.NET§a."));
        assertTrue(ServerGate.brandLine("www.rankedbw.net!"));
        assertFalse(ServerGate.brandLine("hypixel.net.example"));
        assertFalse(ServerGate.brandLine("nothypixel.net"));

        ServerGate gate = new ServerGate();
        // One line naming a known domain opens the gate. reset closes it, and localhost does not
        // reopen it.
        gate.seeLines(Arrays.asList("Welcome", "store.hypixel.net"));
        assertTrue(gate.ok());
        gate.reset();
        gate.seeAddress("localhost");
        assertFalse(gate.ok());
    }

    /**
     * A loopback server answering the status ping; its pong carries [tokenShift] added to the token
     * and comes after the next of [delays] (the last one repeats), and "pong" is added to [seen].
     */
    private static ServerSocket statusServer(List<String> seen, long tokenShift, long... delays) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // n counts connections, so each one takes the next delay.
            for (int n = 0; !server.isClosed(); n++) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The handshake, then the status request.
                    byte[] hello = new byte[in.read() + 2];
                    in.readFully(hello);
                    seen.add(new String(hello, StandardCharsets.ISO_8859_1));
                    // A status answer over 127 bytes, so its length takes two varint bytes.
                    byte[] json = String.format("{\"description\":\"%0200d\"}", 0).getBytes(StandardCharsets.UTF_8);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // Packet id 0, the string length as a varint, then the JSON, and the whole
                    // body goes out behind its own varint length.
                    body.write(0);
                    varInt(body, json.length);
                    body.write(json);
                    varInt(out, body.size());
                    body.writeTo(out);
                    // The ping packet is length 9 and id 1, followed by the 8-byte token.
                    in.readFully(new byte[2]);
                    long token = in.readLong();
                    if (delays.length > 0) Thread.sleep(delays[Math.min(n, delays.length - 1)]);
                    // The pong uses the same framing, and tokenShift lets a test send back a wrong
                    // token.
                    out.write(new byte[] {9, 1});
                    out.writeLong(token + tokenShift);
                    out.flush();
                    // Marks a finished exchange for tests that wait on the pong count.
                    seen.add("pong");
                } catch (IOException | InterruptedException ignored) {
                    // closed
                }
            }
        });
        // As a daemon, a thread blocked in accept cannot keep the JVM alive. Closing the server
        // makes accept throw, which ends the loop.
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void varInt(OutputStream out, int v) throws IOException {
        // Seven bits per byte, low group first, with the high bit set while more follow: 218
        // becomes 0xDA then 0x01.
        while ((v & ~0x7F) != 0) {
            out.write(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    @Test
    void selfPingSpeaksTheStatusProtocolAndShowsTheTrackedServer() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<String>();
        String host = InetAddress.getLoopbackAddress().getHostName();
        try (ServerSocket server = statusServer(seen, 0)) {
            int port = server.getLocalPort();
            // A loopback round trip is reported as at least 1 ms.
            assertTrue(SelfPing.ping(host, port, 3000) >= 1);
            // The handshake as the server received it: id 0, a version byte shown as '/', host
            // length and host, port high byte then low, next state 1, then the status request.
            assertEquals("\0/" + (char) host.length() + host + (char) (port >> 8) + (char) (port & 255) + "\1\1\0",
                    seen.get(0));
            SelfPing.track(host + ":" + port);
            // Tracking measures in the background, so the test polls for up to 250 × 20 ms = 5 s.
            for (int i = 0; i < 250 && SelfPing.ms() < 1; i++) Thread.sleep(20);
            assertTrue(SelfPing.ms() >= 1);
            SelfPing.track(null);
            // Stopping tracking resets ms to -1.
            assertEquals(-1, SelfPing.ms());
        }
        try (ServerSocket server = statusServer(seen, 1)) {
            // A pong token off by 1 makes ping throw IOException.
            assertThrows(IOException.class, () -> SelfPing.ping(host, server.getLocalPort(), 3000));
        }
    }

    @Test
    void selfPingShowsTheMedianOfTheLastMeasurements() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<String>();
        String host = InetAddress.getLoopbackAddress().getHostName();
        // Two slow answers, then a fast one: the median stays slow.
        try (ServerSocket server = statusServer(seen, 0, 300, 300, 1)) {
            SelfPing.track(host + ":" + server.getLocalPort());
            // Waits up to 500 × 20 ms for three pongs, then 100 ms more so the third measurement
            // can be recorded.
            for (int i = 0; i < 500 && seen.stream().filter("pong"::equals).count() < 3; i++) Thread.sleep(20);
            Thread.sleep(100);
            assertTrue(SelfPing.ms() >= 300, "shown " + SelfPing.ms());
            SelfPing.track(null);
        }
    }
}
