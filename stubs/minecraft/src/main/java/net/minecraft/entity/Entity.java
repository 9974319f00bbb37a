// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

/**
 * Something in the world with a position. State the game would sync from the server is kept in
 * private fields a run can set with standin.Fields: customName, alwaysRenderNameTag, invisible,
 * sneaking, sprinting, inWater, width.
 */
public abstract class Entity implements ICommandSender {

    private static int nextEntityID;

    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public double field_70142_S;
    public double field_70137_T;
    public double field_70136_U;
    public float field_70177_z;
    public float field_70125_A;
    public boolean field_70122_E;
    public boolean field_70128_L;
    public float field_70131_O = 1.8F;
    public Entity field_70154_o;
    public Entity field_70153_n;

    protected UUID entityUniqueID = UUID.randomUUID();
    private final int entityId = nextEntityID++;
    private final DataWatcher dataWatcher = new DataWatcher();
    private float width = 0.6F;
    private String customName = "";
    private boolean alwaysRenderNameTag;
    private boolean invisible;
    private boolean sneaking;
    private boolean sprinting;
    private boolean inWater;

    public Entity(World world) {
        this.field_70170_p = world;
    }

    protected void setSize(float width, float height) {
        this.width = width;
        this.field_70131_O = height;
    }

    /** getName: the name tag when set, else the kind of entity */
    @Override
    public String func_70005_c_() {
        if (func_145818_k_()) return customName;
        String kind = getClass().getSimpleName();
        return kind.startsWith("Entity") ? kind.substring(6) : kind;
    }

    @Override
    public IChatComponent func_145748_c_() {
        return new ChatComponentText(func_70005_c_());
    }

    /** addChatMessage: entities other than the local player show nothing. */
    @Override
    public void func_145747_a(IChatComponent component) {
    }

    /** hasCustomName */
    public boolean func_145818_k_() {
        return customName != null && !customName.isEmpty();
    }

    /** getCustomNameTag ("" when none) */
    public String func_95999_t() {
        return customName == null ? "" : customName;
    }

    /** getAlwaysRenderNameTagForRender */
    public boolean func_174833_aM() {
        return alwaysRenderNameTag;
    }

    /** getUniqueID */
    public UUID func_110124_au() {
        return entityUniqueID;
    }

    /** getEntityId */
    public int func_145782_y() {
        return entityId;
    }

    /** getDistanceSqToEntity */
    public double func_70068_e(Entity other) {
        double dx = field_70165_t - other.field_70165_t;
        double dy = field_70163_u - other.field_70163_u;
        double dz = field_70161_v - other.field_70161_v;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getDistanceToEntity */
    public float func_70032_d(Entity other) {
        return (float) Math.sqrt(func_70068_e(other));
    }

    /** isSneaking */
    public boolean func_70093_af() {
        return sneaking;
    }

    /** isInvisible */
    public boolean func_82150_aj() {
        return invisible;
    }

    /** isInvisibleToPlayer */
    public boolean func_98034_c(EntityPlayer player) {
        return func_82150_aj();
    }

    /** isRiding */
    public boolean func_70115_ae() {
        return field_70154_o != null;
    }

    /** isSprinting */
    public boolean func_70051_ag() {
        return sprinting;
    }

    /** isInWater */
    public boolean func_70090_H() {
        return inWater;
    }

    /** getEyeHeight */
    public float func_70047_e() {
        return field_70131_O * 0.85F;
    }

    /** getEntityBoundingBox */
    public AxisAlignedBB func_174813_aQ() {
        double half = width / 2.0;
        return new AxisAlignedBB(field_70165_t - half, field_70163_u, field_70161_v - half,
                field_70165_t + half, field_70163_u + field_70131_O, field_70161_v + half);
    }

    /** getLook: unit vector of where the entity faces (yaw 0 = +z, pitch 90 = down) */
    public Vec3 func_70676_i(float partialTicks) {
        double yaw = Math.toRadians(field_70177_z);
        double pitch = Math.toRadians(field_70125_A);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch));
    }

    /** getDataWatcher */
    public DataWatcher func_70096_w() {
        return dataWatcher;
    }
}
