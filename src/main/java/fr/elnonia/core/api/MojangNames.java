package fr.elnonia.core.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.nick.NickDetector;

import java.io.IOException;
import java.util.UUID;

/**
 * Asks Mojang which account holds a username (GET /users/profiles/minecraft/&lt;name&gt; under the
 * base address in the system property {@code lookout.mojang}). Blocking, never throws.
 */
public final class MojangNames {

    private final HttpTransport http;
    private final String base;

    public MojangNames(HttpTransport http) {
        this.http = http;
        this.base = LookoutApi.address("lookout.mojang", "https://api.mojang.com");
    }

    /**
     * The account holding {@code name}, or {@code (false, null)} when none does; null when Mojang
     * gave no usable answer (unreachable, throttled, server error).
     */
    public NickDetector.MojangCheck check(String name) {
        // A name no account can hold is settled without asking.
        if (!ChatText.isPlayerName(name)) {
            return new NickDetector.MojangCheck(false, null);
        }
        try {
            HttpTransport.Response res = http.send("GET", base + "/users/profiles/minecraft/" + name,
                    LookoutApi.headers(), null);
            if (res.status == 204 || res.status == 404) {
                return new NickDetector.MojangCheck(false, null);
            }
            if (res.status != 200) {
                return null;
            }
            JsonElement id = new JsonParser().parse(res.body).getAsJsonObject().get("id");
            String hex = id == null || id.isJsonNull() ? "" : id.getAsString();
            if (!hex.matches("[0-9a-fA-F]{32}")) {
                return null;
            }
            // 32 hex digits become the dashed 8-4-4-4-12 form.
            UUID uuid = UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
                    + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20));
            return new NickDetector.MojangCheck(true, uuid);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
