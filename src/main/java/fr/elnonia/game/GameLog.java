package fr.elnonia.game;

import fr.elnonia.core.config.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The client-wide diagnostic log, {@code game.log} in the app directory: one timestamped line per
 * event, rewritten on each launch and capped in size.
 */
final class GameLog {

    /** Beyond this the file stops growing: a bug loop must not write forever. */
    private static final long MAX_BYTES = 512 * 1024;

    private static OutputStream out;
    private static long written;
    private static boolean opened;

    private GameLog() {}

    /** One diagnostic line. Never throws: the log must not be able to break the game. */
    static synchronized void line(String text) {
        try {
            if (!opened) {
                // Set before the attempt, so a failed open or a null file is never retried, and
                // later lines are dropped.
                opened = true;
                File f = AppDir.file("game.log");
                if (f == null) return;
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                // false truncates the file, so each launch starts empty.
                out = new FileOutputStream(f, false);
            }
            // Checked before writing, so the file can pass MAX_BYTES by one line.
            if (out == null || written > MAX_BYTES) return;
            byte[] bytes = (new SimpleDateFormat("HH:mm:ss").format(new Date())
                    + " " + text + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            written += bytes.length;
        } catch (IOException | RuntimeException e) {
            // After any failure the stream is dropped for the rest of the run.
            out = null;
        }
    }

    /** The last lines of the log, or an empty string when it cannot be read. */
    static synchronized String tail(int lines) {
        try {
            File f = AppDir.file("game.log");
            if (f == null || !f.isFile()) return "";
            List<String> all = Files.readAllLines(
                    f.toPath(), StandardCharsets.UTF_8);
            return String.join(System.lineSeparator(),
                    all.subList(Math.max(0, all.size() - lines), all.size()));
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
