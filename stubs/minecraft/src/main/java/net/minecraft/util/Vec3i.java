// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

/** Integer coordinates, equal by value. */
public class Vec3i {

    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int func_177958_n() {
        return x;
    }

    /** getY */
    public int func_177956_o() {
        return y;
    }

    /** getZ */
    public int func_177952_p() {
        return z;
    }

    /**
     * Unlike Minecraft's Vec3i, this one does not implement Comparable, so coordinates have no
     * natural order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i)) return false;
        Vec3i v = (Vec3i) o;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
