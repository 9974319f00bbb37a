package fr.elnonia.core.chat;

import fr.elnonia.core.stats.GameMode;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the server says it is, decoded from the one JSON line /locraw prints; kept off Minecraft's
 * types so it unit-tests without a client. Missing fields are empty strings.
 */
public final class Locraw {

    public final String server;
    public final String gametype;
    public final String mode;
    public final String lobbyName;

    private Locraw(String server, String gametype, String mode, String lobbyName) {
        this.server = server;
        this.gametype = gametype;
        this.mode = mode;
        this.lobbyName = lobbyName;
    }

    /**
     * "map" is matched here but the switch below does not keep it.
     */
    private static final java.util.regex.Pattern FIELD = java.util.regex.Pattern.compile(
        "\"(server|gametype|mode|map|lobbyname)\"\\s*:\\s*\"([^\"]*)\"");

    /** Null when the line is not a locraw answer at all, so stray chat never becomes a server change. */
    public static Locraw parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        // Only text that opens with the server key, closes with a brace and is at most 400
        // characters is read.
        if (!t.startsWith("{\"server\"") || !t.endsWith("}") || t.length() > 400) return null;
        String server = "", gametype = "", mode = "", lobby = "";
        java.util.regex.Matcher m = FIELD.matcher(t);
        // If a field appears twice, the later value wins.
        while (m.find()) {
            switch (m.group(1)) {
                case "server": server = m.group(2); break;
                case "gametype": gametype = m.group(2); break;
                case "mode": mode = m.group(2); break;
                case "lobbyname": lobby = m.group(2); break;
            }
        }
        // Without a server field the line is not a usable answer.
        if (server.isEmpty()) return null;
        // Fields the line lacked stay as empty strings.
        return new Locraw(server, gametype, mode, lobby);
    }

    /**
     * The game, or null for anything else. Duels modes containing BRIDGE are read as Bridge.
     */
    public GameMode game() {
        // ROOT casing, so the comparison does not depend on the user's locale.
        String g = gametype.toUpperCase(java.util.Locale.ROOT);
        String m = mode.toUpperCase(java.util.Locale.ROOT);
        if (g.equals("BEDWARS")) return GameMode.BEDWARS;
        if (g.equals("SKYWARS")) return GameMode.SKYWARS;
        // BRIDGE anywhere in the mode counts: a mode of "bridge_duel" becomes BRIDGE_DUEL and
        // gives Bridge.
        if (g.equals("DUELS")) return m.contains("BRIDGE") ? GameMode.BRIDGE : GameMode.DUELS;
        return null;
    }

    @Override
    public String toString() {
        // The trim drops the trailing spaces left by empty fields; a server with no gametype or
        // mode prints only its name.
        return (server + " " + gametype + " " + mode).trim();
    }
}
