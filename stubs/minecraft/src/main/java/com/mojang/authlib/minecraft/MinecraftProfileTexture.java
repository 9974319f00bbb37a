// Stand-in for the game: Mojang authlib (only what the mod uses).
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin or cape texture by URL. */
public class MinecraftProfileTexture {

    private final String url;
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
        this.metadata = metadata;
    }

    public String getUrl() {
        return url;
    }

    public enum Type {
        SKIN, CAPE
    }
}
