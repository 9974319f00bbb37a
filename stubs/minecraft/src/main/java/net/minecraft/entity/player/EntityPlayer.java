// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/** A player. Private state a run can set with standin.Fields: itemInUse. */
public abstract class EntityPlayer extends EntityLivingBase {

    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;

    private final GameProfile gameProfile;
    private ItemStack itemInUse;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        this.entityUniqueID = profile.getId() != null ? profile.getId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName())
                        .getBytes(StandardCharsets.UTF_8));
        this.field_71069_bz = new ContainerPlayer(field_71071_by, true, this);
        this.field_71070_bA = field_71069_bz;
    }

    /** getGameProfile */
    public GameProfile func_146103_bH() {
        return gameProfile;
    }

    @Override
    public String func_70005_c_() {
        return gameProfile.getName();
    }

    /** The name with the team's prefix and suffix. */
    @Override
    public IChatComponent func_145748_c_() {
        // The game also attaches a /msg click suggestion, a hover event and an insertion to this
        // name; this stub sets no style.
        return new ChatComponentText(ScorePlayerTeam.func_96667_a(func_96124_cp(), func_70005_c_()));
    }

    /** getWorldScoreboard */
    public Scoreboard func_96123_co() {
        return field_70170_p.func_96441_U();
    }

    @Override
    public Team func_96124_cp() {
        return func_96123_co().func_96509_i(func_70005_c_());
    }

    /** Hidden unless the viewer is a spectator or on the same team. */
    @Override
    public boolean func_98034_c(EntityPlayer player) {
        if (!func_82150_aj()) return false;
        if (player.func_175149_v()) return false;
        Team team = func_96124_cp();
        // Teammates always see an invisible player here; the game also checks whether the team
        // lets friendly invisibles be seen.
        return team == null || player.func_96124_cp() != team;
    }

    /** getItemInUse */
    public ItemStack func_71011_bu() {
        return itemInUse;
    }

    /** isUsingItem */
    public boolean func_71039_bw() {
        return itemInUse != null;
    }

    /** isSpectator */
    public abstract boolean func_175149_v();

    @Override
    public float func_70047_e() {
        // Sleeping is ignored; the game uses 0.2 for a sleeping player.
        return func_70093_af() ? 1.62F - 0.08F : 1.62F;
    }

    @Override
    public ItemStack func_70694_bm() {
        return field_71071_by.func_70448_g();
    }

    @Override
    public ItemStack func_82169_q(int slot) {
        return field_71071_by.field_70460_b[slot];
    }
}
