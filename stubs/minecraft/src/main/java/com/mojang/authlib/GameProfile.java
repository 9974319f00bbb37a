// Stand-in for the game: Mojang authlib (only what the mod uses).
package com.mojang.authlib;

import java.util.UUID;

import com.mojang.authlib.properties.PropertyMap;

/** An account: uuid, name and properties (the signed skin textures). */
public class GameProfile {

    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    /**
     * Unlike authlib, which throws when the id is null and the name blank, this stub accepts any
     * pair.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GameProfile)) return false;
        GameProfile p = (GameProfile) o;
        return (id == null ? p.id == null : id.equals(p.id)) && (name == null ? p.name == null : name.equals(p.name));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name=" + name + "}";
    }
}
