// Stand-in for the game: Minecraft 1.8.9 (only what the mod uses).
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.scoreboard.Team;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;

/**
 * A living entity. Private state a run can set with standin.Fields: health, absorption,
 * activePotionsMap (potion id to effect).
 */
public abstract class EntityLivingBase extends Entity {

    public int field_70737_aN;
    public boolean field_82175_bq;
    public int field_110158_av;

    private float health = 20.0F;
    private float absorption;
    private final Map<Integer, PotionEffect> activePotionsMap = new HashMap<Integer, PotionEffect>();

    public EntityLivingBase(World world) {
        super(world);
    }

    /** getHealth */
    public float func_110143_aJ() {
        return health;
    }

    /** getAbsorptionAmount */
    public float func_110139_bj() {
        return absorption;
    }

    /** getActivePotionEffect (null when not active) */
    public PotionEffect func_70660_b(Potion potion) {
        return activePotionsMap.get(potion.field_76415_H);
    }

    /** isOnLadder: standing in a ladder or vine block */
    public boolean func_70617_f_() {
        if (field_70170_p == null) return false;
        Block block = field_70170_p.func_180495_p(new BlockPos(this)).func_177230_c();
        return block == Blocks.field_150468_ap || block == Blocks.field_150395_bd;
    }

    /** getTeam: the scoreboard team of this entity's uuid */
    public Team func_96124_cp() {
        return field_70170_p == null ? null
                : field_70170_p.func_96441_U().func_96509_i(func_110124_au().toString());
    }

    /** getHeldItem */
    public abstract ItemStack func_70694_bm();

    /** getCurrentArmor: 0 boots .. 3 helmet */
    public abstract ItemStack func_82169_q(int slot);
}
