// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

/** "domain:path" naming a texture or sound; the domain defaults to "minecraft". */
public class ResourceLocation {

    private final String domain;
    private final String path;

    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        String d = colon < 0 ? "" : location.substring(0, colon);
        domain = d.isEmpty() ? "minecraft" : d.toLowerCase();
        path = colon < 0 ? location : location.substring(colon + 1);
    }

    /**
     * An empty domain stays empty here and a null one throws, while Minecraft turns both into
     * "minecraft".
     */
    public ResourceLocation(String domain, String path) {
        this.domain = domain.toLowerCase();
        this.path = path;
    }

    /** getResourcePath */
    public String func_110623_a() {
        return path;
    }

    /** getResourceDomain */
    public String func_110624_b() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceLocation)) return false;
        ResourceLocation r = (ResourceLocation) o;
        return domain.equals(r.domain) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * domain.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return domain + ":" + path;
    }
}
