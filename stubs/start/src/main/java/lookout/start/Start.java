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

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.WorldSettings;
import org.lwjgl.input.Keyboard;
import standin.Fields;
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
            "  server chat <text>[||<text>...]      chat lines, sent together (no wait between them)",
            "  server tab add <name> [uuid|-] [team] [prefix]",
            "                                       a tab-list player; uuid - or none: the data file's (else offline);",
            "                                       the prefix is the rest of the line, trailing space included",
            "  server tab remove <name>             a player leaves the tab list",
            "  server tab ping <name> <ms>          a tab-list player's ping",
            "  server header <header>|<footer>      the tab list's header and footer (nothing after header: none)",
            "  server sidebar <title>|<line>|...    the sidebar (nothing after sidebar: none)",
            "  server move <name|me> <x> <y> <z> [ticks] [air]",
            "                                       a player moves there, on the ground unless air; with ticks, in equal",
            "                                       steps, one a client tick",
            "  server swing <name|me>               a player swings his arm",
            "  server hurt <name|me> [health]       a player is hurt (his hurt counter starts), with his new health",
            "  server equip <name|me> <slot> <item>",
            "                                       slot: hand, head, chest, legs, feet, or use (the item he is using:",
            "                                       eating, blocking); the item by its English name, - for none",
            "  server stand <x> <y> <z> <text>      an armour stand named text (the floating lines over a generator)",
            "  server block <x> <y> <z> <block>     a block is placed there (Air removes one), by its English name",
            "What the player does:",
            "  type <line>   or   /<command>        a line typed in chat and sent with Enter",
            "  tick [n]                             n client ticks (default 1), 50 ms apart",
            "  tab                                  one frame with Tab held (the tab list and the HUD)",
            "  hud                                  one frame (the HUD panels and the open screen)",
            "  click <x> <y> [right]                a click on the open screen, in GUI coordinates",
            "  key <name|text>                      escape, enter, tab, back, delete, up, down, left, right, home, end,",
            "                                       space; anything else is typed character by character",
            "  drag <x1> <y1> <x2> <y2>             a drag with the left button on the open screen",
            "  wheel <x> <y> <n>                    n notches of the mouse wheel at x,y on the open screen (n < 0: down)",
            "  aim [name]                           the crosshair on this player (no name: on nothing)",
            "  attack                               the attack button held for one tick, at what the crosshair is on",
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
            case "tick": ticks(rest.trim().isEmpty() ? 1 : Integer.parseInt(rest.trim())); break;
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
            case "drag":
            case "wheel": {
                int[] a = Arrays.stream(rest.trim().split(" ")).mapToInt(Integer::parseInt).toArray();
                // As for a click, the screen is drawn first and that frame is not printed.
                int from = Record.lines().size();
                Host.frame();
                hidden.add(new int[] {from, Record.lines().size()});
                if (w[0].equals("drag")) Input.drag(a[0], a[1], a[2], a[3], 0);
                else for (int i = 0; i < Math.abs(a[2]); i++) Input.scroll(a[0], a[1], Integer.signum(a[2]) * 120);
                break;
            }
            case "aim":
                Minecraft.func_71410_x().field_71476_x = rest.trim().isEmpty() ? null : new MovingObjectPosition(player(rest.trim()));
                break;
            case "attack": {
                // The game swings the arm on the click; the attack key is the left button (-100).
                swing(Minecraft.func_71410_x().field_71439_g);
                Input.hold(-100, true);
                ticks(1);
                Input.hold(-100, false);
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

    private void server(String line) throws InterruptedException {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0].trim()) {
            case "join": {
                JsonObject you = data.byName(data.root.get("you").getAsString());
                Host.join(rest.trim().isEmpty() ? gameServer : rest.trim(), you.get("name").getAsString(), uuid(you.get("uuid").getAsString()));
                break;
            }
            case "world": Host.changeWorld(); break;
            case "chat":
                for (String text : codes(rest).split("\\|\\|")) Host.chat(text);
                break;
            case "tab": {
                String[] a = rest.split(" ", 5);
                if (a[0].equals("remove")) {
                    Host.removeTab(a[1]);
                    break;
                }
                if (a[0].equals("ping")) {
                    for (NetworkPlayerInfo info : Minecraft.func_71410_x().func_147114_u().func_175106_d()) {
                        if (info.func_178845_a().getName().equals(a[1])) Fields.set(info, "responseTime", Integer.parseInt(a[2].trim()));
                    }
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
            case "header": {
                String[] parts = codes(rest).split("\\|", -1);
                Host.tabHeader(parts[0].isEmpty() ? null : parts[0], parts.length < 2 || parts[1].isEmpty() ? null : parts[1]);
                break;
            }
            case "move": {
                String[] a = rest.trim().split(" ");
                EntityPlayer p = player(a[0]);
                boolean ticked = a.length > 4 && !a[4].equals("air");
                int steps = ticked ? Integer.parseInt(a[4]) : 1;
                p.field_70122_E = !a[a.length - 1].equals("air");
                double x = p.field_70165_t, y = p.field_70163_u, z = p.field_70161_v;
                // The server sends the position of every tick; the client ticks in between.
                for (int i = 1; i <= steps; i++) {
                    // Each step writes the position straight into the entity, so the player is
                    // there at once; in the game, another player's position from the server is
                    // reached by interpolation over the next few client ticks.
                    p.field_70165_t = x + (Double.parseDouble(a[1]) - x) * i / steps;
                    p.field_70163_u = y + (Double.parseDouble(a[2]) - y) * i / steps;
                    p.field_70161_v = z + (Double.parseDouble(a[3]) - z) * i / steps;
                    if (ticked) ticks(1);
                }
                break;
            }
            case "swing": swing(player(rest.trim())); break;
            case "hurt": {
                String[] a = rest.trim().split(" ");
                EntityPlayer p = player(a[0]);
                p.field_70737_aN = 10;
                if (a.length > 1) Fields.set(p, "health", Float.parseFloat(a[1]));
                break;
            }
            case "equip": {
                String[] a = rest.trim().split(" ", 3);
                EntityPlayer p = player(a[0]);
                ItemStack stack = item(a[2]);
                int armour = Arrays.asList("feet", "legs", "chest", "head").indexOf(a[1]);
                if (armour >= 0) p.field_71071_by.field_70460_b[armour] = stack;
                else if (a[1].equals("hand")) p.field_71071_by.field_70462_a[p.field_71071_by.field_70461_c] = stack;
                else if (a[1].equals("use")) Fields.set(p, "itemInUse", stack);
                else throw new IllegalArgumentException("no slot " + a[1]);
                break;
            }
            case "stand": {
                String[] a = rest.trim().split(" ", 4);
                EntityArmorStand stand = Host.addEntity(new EntityArmorStand(Minecraft.func_71410_x().field_71441_e),
                        Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                Fields.set(stand, "customName", codes(a[3]));
                break;
            }
            case "block": {
                String[] a = rest.trim().split(" ", 4);
                Object block = named(Blocks.class, a[3]);
                if (block == null) throw new IllegalArgumentException("no block named " + a[3]);
                Host.setBlock(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), (Block) block);
                break;
            }
            default: System.out.println("  ? server " + line + "  (type help)");
        }
    }

    /** n client ticks, 50 ms apart. */
    private static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Host.tick();
            Thread.sleep(50);
        }
    }

    /** As the game's swingItem: the arm swing starts on the next tick. */
    private static void swing(EntityPlayer p) {
        // The swing restarts on every call, whereas the game's swingItem restarts it only when no
        // swing is running, or the running one is past half its length or not yet begun, and for
        // the local player also sends the swing to the server.
        p.field_82175_bq = true;
        p.field_110158_av = -1;
    }

    /** The local player (me) or another player in the world, by name. */
    private static EntityPlayer player(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer p = name.equals("me") ? mc.field_71439_g : mc.field_71441_e.func_72924_a(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " in the world");
        return p;
    }

    /** A stack of one item or block, by its English name (Items' names first); - is none. */
    private static ItemStack item(String name) {
        if (name.trim().equals("-")) return null;
        Object o = named(Items.class, name);
        if (o == null) o = named(Blocks.class, name);
        if (o == null) throw new IllegalArgumentException("no item or block named " + name);
        return o instanceof Block ? new ItemStack((Block) o) : new ItemStack((Item) o);
    }

    /** The Items or Blocks constant with this English name, or null. */
    private static Object named(Class<?> kind, String name) {
        for (java.lang.reflect.Field f : kind.getFields()) {
            try {
                if (f.get(null).toString().equalsIgnoreCase(name.trim())) return f.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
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
