// Stand-in for the game: not a Minecraft class. Records what the player would see or the server would get.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Append-only list of what a run produced, one line each: "chat: ...", "text 12,40 #ffffffff: ...",
 * "sound: note.pling", "send: /play ...", "packet: ClickWindow ...", "screen: ReportScreen",
 * "clipboard: ...", "screenshot: ...", "shutdown".
 */
public final class Record {

    private static final List<String> LINES = new ArrayList<String>();
    private static volatile Consumer<String> listener;

    private Record() {
    }

    /** Adds a line, and hands it to the listener when one is set. */
    public static void add(String line) {
        synchronized (LINES) {
            LINES.add(line);
        }
        Consumer<String> l = listener;
        if (l != null) l.accept(line);
    }

    /** A copy of every line so far. */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<String>(LINES);
        }
    }

    /** The lines so far that start with the given prefix (e.g. "chat: "). */
    public static List<String> lines(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String line : lines()) {
            if (line.startsWith(prefix)) out.add(line);
        }
        return out;
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    /** Called with each line as it is added (null stops it). */
    public static void listen(Consumer<String> l) {
        listener = l;
    }
}
