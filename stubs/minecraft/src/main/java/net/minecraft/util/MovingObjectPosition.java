// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.util;

import net.minecraft.entity.Entity;

/** What the crosshair points at: a block face, an entity or nothing. */
public class MovingObjectPosition {

    public MovingObjectType field_72313_a;
    public EnumFacing field_178784_b;
    public Entity field_72308_g;
    public Vec3 field_72307_f;
    private BlockPos blockPos;

    /** A hit on a block face. */
    public MovingObjectPosition(Vec3 hitVec, EnumFacing side, BlockPos pos) {
        field_72313_a = MovingObjectType.BLOCK;
        field_178784_b = side;
        field_72307_f = hitVec;
        blockPos = pos;
    }

    /** A hit on an entity. */
    public MovingObjectPosition(Entity entity) {
        field_72313_a = MovingObjectType.ENTITY;
        field_72308_g = entity;
        field_72307_f = new Vec3(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
    }

    /** getBlockPos */
    public BlockPos func_178782_a() {
        return blockPos;
    }

    public enum MovingObjectType {
        MISS, BLOCK, ENTITY
    }
}
