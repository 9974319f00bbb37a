// Stand-in for the game's launcher: loads the mod as Forge does, starts the stand-in services and plays the lines a user types.
package lookout.start;

import com.google.gson.JsonObject;

import fr.elnonia.forge.LookoutMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;
import org.lwjgl.input.Keyboard;
import standin.Host;
import standin.Input;
import standin.Record;

/**
 * Starts the Lookout backend, Mojang, Urchin and game-server stand-ins on loopback ports, points
 * the mod at them (lookout.api, lookout.mojang, lookout.urchin), runs LookoutMod's preInit and
 * init on the host stand-in, then reads one line at a time (see HELP) and prints what the player
 * would see and what the servers got. The argument is the data file (default
 * stubs/start/data.json); the game directory is target/run beside it.
 */
public final class Start {

    private static final String HELP = String.join("\n",
            "What the server sends (& before a code letter stands for the section sign):",
            "  server join [host:port]              join as the data file's \"you\" (default: the game-server stand-in)",
            "  server world                         a new world on the same server (lobby -> game)",
            "  server chat <text>                   a chat line",
            "  server tab add <name> [uuid|-] [team] [prefix]",
            "                                       a tab-list player; uuid - or none: the data file's (else offline);",
            "                                       the prefix is the rest of the line, trailing space included",
            "  server tab remove <name>             a player leaves the tab list",
            "  server sidebar <title>|<line>|...    the sidebar (nothing after sidebar: none)",
            "What the player does:",
            "  type <line>   or   /<command>        a line typed in chat and sent with Enter",
            "  tick [n]                             n client ticks (default 1), 50 ms apart",
            "  tab                                  one frame with Tab held (the tab list and the HUD)",
            "  hud                                  one frame (the HUD panels and the open screen)",
            "  click <x> <y> [right]                a click on the open screen, in GUI coordinates",
            "  key <name|text>                      escape, enter, tab, back, delete, up, down, left, right, home, end,",
            "                                       space; anything else is typed character by character",
            "  shop <slot> <title>                  a shop window with this title opens; the player clicks this slot",
            "  help, quit");

    /** LWJGL key codes by name, for the key line. */
    private static final String[][] KEY_NAMES = {
        {"escape", "1"}, {"esc", "1"}, {"back", "14"}, {"backspace", "14"}, {"tab", "15"}, {"enter", "28"},
        {"return", "28"}, {"space", "57"}, {"home", "199"}, {"up", "200"}, {"left", "203"}, {"right", "205"},
        {"end", "207"}, {"down", "208"}, {"delete", "211"}
    };
    /** The LWJGL layout: "1234567890" from code 2, "qwertyuiop" from 16, "asdfghjkl" from 30, "zxcvbnm" from 44. */
    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final int[] ROW_START = {2, 16, 30, 44};

    private final Data data;
    private final String gameServer;
    private int windowId;
    /** Tab players added, each also put in the world 3 blocks further along x. */
    private int players;
    private int seen;
    /** Ranges of recorded lines whose text lines are not printed. */
    private final List<int[]> hidden = new ArrayList<>();

    private Start(Data data, String gameServer) {
        this.data = data;
        this.gameServer = gameServer;
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/start/data.json").getAbsoluteFile();
        Data data = Data.load(file);
        System.setProperty("lookout.api", new Backend(data).start());
        System.setProperty("lookout.mojang", new Mojang(data).start());
        System.setProperty("lookout.urchin", new Urchin(data).start());
        String gameServer = "localhost:" + new GameServer(data).start();
        File run = new File(file.getParentFile(), "target/run");
        run.mkdirs();
        System.setProperty("standin.gamedir", run.getPath());
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");

        System.out.println("backend " + System.getProperty("lookout.api") + ", mojang " + System.getProperty("lookout.mojang")
                + ", urchin " + System.getProperty("lookout.urchin") + ", game server " + gameServer);
        System.out.println("data " + file + ", game directory " + run);
        File config = new File(run, "config");
        File settings = new File(config, "lookout/lookout.json");
        if (!settings.isFile()) {
            // The Inter font draws its glyphs from a texture, which the stand-in cannot read back
            // as text; a first config turns it off so the text drawn is printed.
            settings.getParentFile().mkdirs();
            Files.write(settings.toPath(), "{\"cleanFont\": false}".getBytes(StandardCharsets.UTF_8));
        }
        Host.loadMod(new LookoutMod(), config);
        Start start = new Start(data, gameServer);
        start.print();
        System.out.println("type help for the lines you can type");

        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null) break;
            // Only leading blanks go: a trailing one may end a team prefix.
            line = line.replaceAll("^\\s+", "");
            if (echo) System.out.println(line);
            if (line.trim().isEmpty()) continue;
            if (line.trim().equals("quit")) break;
            try {
                start.run(line);
            } catch (RuntimeException e) {
                System.out.println("  ! " + e);
            }
            start.settle();
            start.print();
        }
        System.exit(0);
    }

    /** Plays one line. */
    private void run(String line) throws InterruptedException {
        if (line.startsWith("/")) line = "type " + line;
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0].trim()) {
            case "help": System.out.println(HELP); break;
            case "server": server(rest); break;
            case "type": Host.type(rest); break;
            case "tick":
                int n = rest.trim().isEmpty() ? 1 : Integer.parseInt(rest.trim());
                for (int i = 0; i < n; i++) {
                    Host.tick();
                    Thread.sleep(50);
                }
                break;
            case "tab":
                Input.hold(Keyboard.KEY_TAB, true);
                Host.frame();
                Input.hold(Keyboard.KEY_TAB, false);
                break;
            case "hud": Host.frame(); break;
            case "click": {
                String[] a = rest.trim().split(" ");
                // The game draws the screen every frame, so a click lands on a drawn screen; the
                // text of that frame is not printed again.
                int from = Record.lines().size();
                Host.frame();
                hidden.add(new int[] {from, Record.lines().size()});
                Input.click(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a.length > 2 && a[2].equals("right") ? 1 : 0);
                break;
            }
            case "key": key(rest.trim()); break;
            case "shop": {
                String[] a = rest.trim().split(" ", 2);
                ItemStack[] slots = new ItemStack[54];
                for (int i = 0; i < slots.length; i++) slots[i] = new ItemStack(Blocks.field_150325_L, 1);
                Host.openChest(++windowId, codes(a[1]), slots);
                Host.hoverSlot(Integer.parseInt(a[0]));
                Input.click(0, 0, 0);
                break;
            }
            default: System.out.println("  ? " + line + "  (type help)");
        }
    }

    private void server(String line) {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0].trim()) {
            case "join": {
                JsonObject you = data.byName(data.root.get("you").getAsString());
                Host.join(rest.trim().isEmpty() ? gameServer : rest.trim(), you.get("name").getAsString(), uuid(you.get("uuid").getAsString()));
                break;
            }
            case "world": Host.changeWorld(); break;
            case "chat": Host.chat(codes(rest)); break;
            case "tab": {
                String[] a = rest.split(" ", 5);
                if (a[0].equals("remove")) {
                    Host.removeTab(a[1]);
                    break;
                }
                String name = a[1];
                UUID id;
                if (a.length > 2 && !a[2].isEmpty() && !a[2].equals("-")) id = uuid(a[2]);
                else {
                    JsonObject p = data.byName(name);
                    id = p == null ? Host.offlineUuid(name) : uuid(p.get("uuid").getAsString());
                }
                String team = a.length > 3 && !a[3].isEmpty() ? a[3] : null;
                String prefix = a.length > 4 ? codes(a[4]) : null;
                Host.addTab(name, id, team, prefix, null, 0, WorldSettings.GameType.SURVIVAL);
                // The local player is already in the world.
                if (!id.equals(Minecraft.func_71410_x().field_71439_g.func_110124_au())) Host.addPlayer(name, id, 3 * ++players, 64, 0);
                break;
            }
            case "sidebar": {
                if (rest.trim().isEmpty()) {
                    Host.sidebar(null);
                    break;
                }
                String[] parts = codes(rest).split("\\|");
                Host.sidebar(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                break;
            }
            default: System.out.println("  ? server " + line + "  (type help)");
        }
    }

    /** A key by name, a single character, or each character of a text. */
    private static void key(String text) {
        for (String[] k : KEY_NAMES) {
            if (k[0].equalsIgnoreCase(text)) {
                Input.key(Integer.parseInt(k[1]), k[0].equals("space") ? ' ' : '\0');
                return;
            }
        }
        for (char c : text.toCharArray()) Input.key(code(c), c);
    }

    private static int code(char c) {
        char lower = Character.toLowerCase(c);
        for (int r = 0; r < ROWS.length; r++) {
            int i = ROWS[r].indexOf(lower);
            if (i >= 0) return ROW_START[r] + i;
        }
        return c == ' ' ? Keyboard.KEY_SPACE : 0;
    }

    /** "&" before a formatting code letter becomes the section sign. */
    private static String codes(String text) {
        return text.replaceAll("&(?=[0-9a-fk-orA-FK-OR])", "\u00a7");
    }

    /** A uuid with or without dashes. */
    private static UUID uuid(String text) {
        String s = text.replace("-", "");
        return new UUID(Long.parseUnsignedLong(s.substring(0, 16), 16), Long.parseUnsignedLong(s.substring(16), 16));
    }

    /** Waits until the mod and the services have gone quiet (at most 3 s), so late answers are printed with their line. */
    private void settle() throws InterruptedException {
        int before = -1;
        for (int waited = 0; waited < 3000; waited += 150) {
            Thread.sleep(150);
            int now = Record.lines().size() + data.calls.size();
            if (now == before) return;
            before = now;
        }
    }

    private boolean shown(int index, String line) {
        if (!line.startsWith("text ")) return true;
        for (int[] r : hidden) if (index >= r[0] && index < r[1]) return false;
        return true;
    }

    /** Prints what was recorded since the last call: what the player saw and what the servers got. */
    private void print() {
        List<String> lines = Record.lines();
        for (int i = seen; i < lines.size(); i++) {
            if (!shown(i, lines.get(i))) continue;
            System.out.println("  " + lines.get(i));
        }
        seen = lines.size();
        hidden.clear();
        List<String> calls = new ArrayList<>();
        for (String c; (c = data.calls.poll()) != null; ) calls.add(c);
        for (String c : calls) System.out.println("  [" + c.substring(0, c.indexOf(' ')) + "]" + c.substring(c.indexOf(' ')));
    }
}
