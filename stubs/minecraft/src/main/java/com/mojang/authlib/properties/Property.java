// Stand-in for the game: Mojang authlib (only what the mod uses).
package com.mojang.authlib.properties;

/** A named profile value, optionally signed. */
public class Property {

    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
