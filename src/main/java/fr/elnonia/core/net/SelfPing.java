package fr.elnonia.core.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Ping du serveur courant, mesuré par un thread en arrière-plan.
 *
 * track()   appelé quand le serveur est connu
 * ms()      la médiane des 5 dernières mesures — -1 tant qu'il n'y en a pas
 *
 * Une seule connexion de status à la fois, au plus une toutes les 2 s.
 */
public final class SelfPing {

    /**
     * A single worker measures one server after another, so at most one status connection is open
     * at a time.
     */
    public static final long EVERY_MS = 2000L;

    private static final int TIMEOUT_MS = 3000;
    /**
     * Size of recent. add keeps the newest value at index 0.
     */
    private static final int KEEP = 5;

    private static final Object LOCK = new Object();
    private static String host;
    private static int port;
    private static long lastAsked;
    private static Thread worker;
    private static final int[] recent = new int[KEEP];
    private static int count;
    /**
     * Read by ms() without the lock, hence volatile. Written only under LOCK.
     */
    private static volatile int shown = -1;

    private SelfPing() {}

    /** Le serveur courant (null : plus de serveur suivi). Remet l'affichage à zéro s'il change. */
    public static void track(String address) {
        synchronized (LOCK) {
            String[] hp = address == null ? null : split(address);
            if (hp == null) {
                host = null; shown = -1; count = 0;
                return;
            }
            // String.valueOf turns a null host into "null", so the first comparison does not
            // throw. A new host or port discards the old measurements.
            if (!hp[0].equalsIgnoreCase(String.valueOf(host)) || Integer.parseInt(hp[1]) != port) {
                host = hp[0];
                port = Integer.parseInt(hp[1]);
                shown = -1;
                count = 0;
            }
            // Each call keeps the worker alive. After 30 s without a call, the worker stops by
            // itself.
            lastAsked = System.currentTimeMillis();
            // loop() clears worker under LOCK before exiting, so a thread is started only when
            // none runs.
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(SelfPing::loop, "Lookout ping");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    /** -1 : rien à afficher (pas de serveur suivi ou pas encore de mesure). */
    public static int ms() {
        return shown;
    }

    private static void loop() {
        while (true) {
            String h;
            int p;
            synchronized (LOCK) {
                // S'arrête si plus de serveur ou si track() n'a plus été appelé depuis 30 s.
                if (host == null || System.currentTimeMillis() - lastAsked > 30_000L) {
                    worker = null;
                    return;
                }
                h = host;
                p = port;
            }
            try {
                // Network I/O runs outside LOCK, so track() and ms() never wait on a slow server.
                int ms = ping(h, p, TIMEOUT_MS);
                synchronized (LOCK) {
                    // Changé entre le connect et la réponse → mesure d'un autre serveur.
                    if (h.equals(host) && p == port) shown = add(ms);
                }
            } catch (IOException | RuntimeException ignored) {
                // injoignable / refusé / réponse bizarre : on garde la dernière connue.
            }
            try {
                Thread.sleep(EVERY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static int add(int ms) {
        // Shifts values one slot right and the oldest falls off. The returned value is the median
        // of the kept measurements, so one slow answer does not move the figure shown.
        System.arraycopy(recent, 0, recent, 1, KEEP - 1);
        recent[0] = ms;
        if (count < KEEP) count++;
        return median(recent, count);
    }

    /** Médiane des n premières valeurs. */
    static int median(int[] values, int n) {
        int[] copy = new int[n];
        System.arraycopy(values, 0, copy, 0, n);
        Arrays.sort(copy);
        // For even n this takes the upper middle value: {10,20,30,40} gives 30. n must be between
        // 1 and values.length.
        return copy[n / 2];
    }

    /** "host:port" → [host, port] ; sans port, 25565 ; null si l'adresse est invalide. */
    static String[] split(String address) {
        String a = address.trim();
        if (a.isEmpty() || a.contains(" ")) return null;
        int colon = a.lastIndexOf(':');
        // Only a single colon, not at index 0, is read as a port. "a:b:c" and ":25565" give null.
        if (colon > 0 && a.indexOf(':') == colon) {
            try {
                int p = Integer.parseInt(a.substring(colon + 1));
                if (p < 1 || p > 65535) return null;
                return new String[]{a.substring(0, colon), String.valueOf(p)};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Sans ':' → on sonde le port conventionnel 25565.
        return a.indexOf(':') >= 0 ? null : new String[]{a, "25565"};
    }

    /**
     * Ping de liste : Handshake(status) → Status Request → Ping/Pong ; renvoie le RTT en ms.
     */
    public static int ping(String host, int port, int timeoutMs) throws IOException {
        try (Socket socket = new Socket()) {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(timeoutMs);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // 0x00 Handshake : protocole 47 (1.8.9), host, port, état 1
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(hs);
            writeVarInt(d, 0x00);
            writeVarInt(d, 47);
            byte[] name = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(d, name.length);
            d.write(name);
            // writeShort keeps the low 16 bits, so ports up to 65535 fit the unsigned short of the
            // handshake.
            d.writeShort(port);
            writeVarInt(d, 1);
            packet(out, hs.toByteArray());

            // 0x00 Status Request, puis la réponse
            packet(out, new byte[]{0x00});
            int len = readVarInt(in);
            // Caps the allocation below against a garbled length. The status body itself is read
            // and discarded.
            if (len <= 0 || len > 2 * 1024 * 1024) throw new IOException("bad status length");
            in.readFully(new byte[len]);

            // 0x01 Ping → 0x01 Pong avec le même jeton.
            ByteArrayOutputStream pg = new ByteArrayOutputStream();
            DataOutputStream pd = new DataOutputStream(pg);
            writeVarInt(pd, 0x01);
            // Any value works as the token, as long as the server echoes it unchanged.
            long token = System.nanoTime();
            pd.writeLong(token);
            long start = System.nanoTime();
            packet(out, pg.toByteArray());

            int plen = readVarInt(in);
            // 9 = one byte of packet id + an 8-byte long.
            if (plen != 9) throw new IOException("bad pong length");
            if (readVarInt(in) != 0x01 || in.readLong() != token) throw new IOException("bad pong");
            // RTT mesuré autour du seul échange ping/pong.
            return (int) Math.max(1L, Math.round((System.nanoTime() - start) / 1_000_000d));
        }
    }

    /**
     * Prefix and body go out in a single write, then flush, with TCP_NODELAY set.
     */
    private static void packet(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        writeVarInt(d, body.length);
        d.write(body);
        out.write(b.toByteArray());
        out.flush();
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        int v = value;
        // The unsigned shift makes a negative value take 5 bytes instead of looping forever.
        while ((v & ~0x7F) != 0) {
            out.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        // 32 bits fit in at most 5 groups of 7. For example, bytes 0xAC 0x02 give 0x2C + (2 << 7)
        // = 300.
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new IOException("end of stream");
            value |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("varint too long");
    }
}
