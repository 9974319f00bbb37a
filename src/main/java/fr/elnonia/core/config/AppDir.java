package fr.elnonia.core.config;

import java.io.File;
import java.util.Locale;

/**
 * Where Lookout keeps its data on this machine, one directory per platform.
 *
 * The paths are resolved from system properties and the standard OS
 * environment variables only, with no native calls.
 */
public final class AppDir {

    private AppDir() {
    }

    public static boolean isWindows() {
        // When os.name is missing this checks an empty string, so every platform test is false and
        // data() takes the Linux path.
        return os().contains("win");
    }

    public static boolean isMac() {
        String os = os();
        return os.contains("mac") || os.contains("darwin");
    }

    private static String os() {
        String os = System.getProperty("os.name");
        return os == null ? "" : os.toLowerCase(Locale.ROOT);
    }

    private static String env(String name) {
        String v = System.getenv(name);
        // A variable set to an empty string counts as unset.
        return v == null || v.isEmpty() ? null : v;
    }

    private static File home() {
        String h = System.getProperty("user.home");
        return h == null || h.isEmpty() ? null : new File(h);
    }

    /** The directory holding all Lookout data, or null if the OS gives none. */
    public static File data() {
        if (isWindows()) {
            String local = env("LOCALAPPDATA");
            // Windows has no fallback to the home directory: no LOCALAPPDATA means no data
            // directory.
            return local == null ? null : new File(local, "Lookout");
        }
        File home = home();
        if (home == null) {
            return null;
        }
        if (isMac()) {
            return new File(home, "Library/Application Support/Lookout");
        }
        // Linux and everything else: the XDG base directory spec.
        String xdg = env("XDG_DATA_HOME");
        // With XDG_DATA_HOME=/x this gives /x/lookout, otherwise ~/.local/share/lookout. The name
        // is lowercase here, unlike "Lookout" on the other platforms.
        return xdg != null ? new File(xdg, "lookout") : new File(home, ".local/share/lookout");
    }

    /** A file directly inside the data directory, or null when there is no data home. */
    public static File file(String child) {
        File dir = data();
        return dir == null ? null : new File(dir, child);
    }
}
