// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import net.minecraft.entity.Entity;

/** A block position. */
public class BlockPos extends Vec3i {

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** Floors each coordinate. */
    public BlockPos(double x, double y, double z) {
        super(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
    }

    /** The block at the entity's feet. */
    public BlockPos(Entity entity) {
        this(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
    }

    /** add */
    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return new BlockPos(func_177958_n() + dx, func_177956_o() + dy, func_177952_p() + dz);
    }

    /** offset */
    public BlockPos func_177972_a(EnumFacing facing) {
        return func_177982_a(facing.dx, facing.dy, facing.dz);
    }

    /** up */
    public BlockPos func_177984_a() {
        return func_177972_a(EnumFacing.UP);
    }

    /** down */
    public BlockPos func_177977_b() {
        return func_177972_a(EnumFacing.DOWN);
    }

    /** north */
    public BlockPos func_177978_c() {
        return func_177972_a(EnumFacing.NORTH);
    }

    /** south */
    public BlockPos func_177968_d() {
        return func_177972_a(EnumFacing.SOUTH);
    }

    /** west */
    public BlockPos func_177976_e() {
        return func_177972_a(EnumFacing.WEST);
    }

    /** east */
    public BlockPos func_177974_f() {
        return func_177972_a(EnumFacing.EAST);
    }
}
