package fr.elnonia.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.forge.LookoutMod;
import fr.elnonia.game.gui.CleanFont;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.world.WorldSettings;

import standin.Fields;
import standin.Host;
import standin.Record;

/**
 * The mod as the game loads it, once per JVM (the stand-in's event bus is shared, so a second
 * copy would hear every event too), with a fake backend, Mojang and Urchin on one local port.
 */
final class Lookout {

    static final UUID ME = UUID.fromString("11111111-1111-4111-8111-111111111111");
    static final UUID FOE = UUID.fromString("22222222-2222-4222-8222-222222222222");
    static final String FOE_KEY = FOE.toString().replace("-", "");
    /** A player the service marks as a developer, and one it names a verified cheater. */
    static final UUID DEV = UUID.fromString("33333333-3333-4333-8333-333333333333");
    static final String CHEATER = "Cheatr";
    /** The services' answers: "METHOD /path?query", else "METHOD /path" -> JSON; anything else is a 404. */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<String, String>();
    /** What reached them: "METHOD /path body". */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();
    static File dir;
    static LookoutGame game;
    /** The screen the first start opened. */
    static GuiScreen firstScreen;

    private Lookout() {
    }

    static synchronized void load() throws Exception {
        if (game != null) return;
        System.setProperty("java.awt.headless", "true");
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", ex -> {
            String key = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            REQUESTS.add(key + " " + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String body = ANSWERS.getOrDefault(key + "?" + ex.getRequestURI().getQuery(), ANSWERS.get(key));
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        backend.start();
        String base = "http://localhost:" + backend.getAddress().getPort();
        System.setProperty("lookout.api", base);
        System.setProperty("lookout.mojang", base);
        System.setProperty("lookout.urchin", base);
        dir = Files.createTempDirectory("lookout-game").toFile();
        // The game log goes to the data directory under the home, here a temporary one.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.getPath());
        new File(dir, "lookout").mkdirs();
        String settings = "\"linkStepSeen\":true,\"cleanFont\":false}";
        Files.write(new File(dir, "seed.json").toPath(),
                ("{\"wizardDone\":true," + settings).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "lookout/lookout.json").toPath(),
                ("{\"wizardDone\":false," + settings).getBytes(StandardCharsets.UTF_8));
        ANSWERS.put("POST /v1/players", "{\"players\":{\"" + FOE_KEY + "\":{\"status\":\"ok\",\"stats\":"
                + "{\"name\":\"Foe\",\"star\":900,\"fkdr\":15.0,\"wlr\":9.0,\"finalKills\":4200,\"wins\":777}},\""
                + ME.toString().replace("-", "") + "\":{\"status\":\"ok\",\"stats\":{\"name\":\"Me\",\"star\":321}}}}");
        ANSWERS.put("POST /v1/rbw", "{\"players\":{\"bob\":{\"elo\":1234,\"rank\":\"Gold\"},"
                + "\"me\":{\"elo\":1450,\"rank\":\"Diamond\",\"recentGames\":"
                + "[{\"gameId\":\"RBW-1\",\"eloDiff\":15},{\"gameId\":\"RBW-2\",\"eloDiff\":25}]}}}");
        ANSWERS.put("GET /v1/remote", "{\"flags\":{\"stats_tab\":true},\"badges\":{\""
                + DEV.toString().replace("-", "") + "\":\"DEV\"},\"cheaters\":{\"cheatr\":\"killaura\"},\"latest\":\"9.9.9\"}");
        ANSWERS.put("GET /users/profiles/minecraft/Foe", "{\"id\":\"" + FOE_KEY + "\",\"name\":\"Foe\"}");
        LookoutMod mod = new LookoutMod();
        Host.loadMod(mod, dir);
        game = Fields.get(mod, "game");
        System.setProperty("user.home", home);
        CleanFont.enabled = false;
        Host.join("localhost", "Me", ME);
        Host.tick();
        Host.tick();
        firstScreen = Minecraft.func_71410_x().field_71462_r;
        Minecraft.func_71410_x().func_147108_a(null);
        join();
        await(() -> Fields.<RemoteFlags>get(game, "flags").latest() != null);
    }

    /**
     * A fresh join of a Bed Wars lobby with Foe on the red team, the settings as first loaded,
     * no party, a new session (no recent server command), no screen open and nothing recorded.
     */
    static void join() throws IllegalAccessException {
        Minecraft.func_71410_x().func_147108_a(null);
        LookoutConfig fresh = LookoutConfig.load(new File(dir, "seed.json"));
        for (Field f : LookoutConfig.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) f.set(game.config(), f.get(fresh));
        }
        game.applyLanguage();
        Host.leave();
        Host.tick();
        Host.join("localhost", "Me", ME);
        Host.sidebar("BED WARS", "Map: Lighthouse", "www.hypixel.net");
        Host.addTab("Foe", FOE, "red", "\u00a7c", null, 0, WorldSettings.GameType.SURVIVAL);
        Host.tick();
        Host.chat("You left the party.");
        Host.type("/lookout reset");
        // As in a new session, no server command was sent in the last 3 s.
        Fields.set(Fields.get(game, "gamePlan"), "lastCommandAt", Long.MIN_VALUE / 2);
        Record.clear();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static boolean seen(String prefix, String... parts) {
        for (String line : Record.lines(prefix)) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (all) return true;
        }
        return false;
    }

    /** Ticks until the condition holds (the services answer on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Host.tick();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void statsLoaded() throws InterruptedException {
        await(() -> {
            PlayerResult r = game.knownResult(game.findInLobby("Foe"));
            return r != null && r.isOk();
        });
    }
}
