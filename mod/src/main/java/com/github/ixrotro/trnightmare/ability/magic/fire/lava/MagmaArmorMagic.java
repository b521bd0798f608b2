package com.github.ixrotro.trnightmare.ability.magic.fire.lava;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLavaMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Magma Armor. Toggle: wraps the caster in magma armor and keeps refreshing it.
 * Upkeep is drained from magicule over time; the armor is switched off when the
 * caster runs out of energy. Mastery accumulates while worn.
 */
public class MagmaArmorMagic extends AbstractLavaMagic implements EveryTickSkill {

    /**
     * This tag holds the total seconds worn. It is kept on the skill instance and never reset
     * here, so it accumulates across toggles.
     */
    private static final String TAG_WORN = "MagmaArmorWornSeconds";

    public MagmaArmorMagic() {
        super("magma_armor");
    }

    private static NightmareLavaMagicConfig.MagmaArmor cfg() {
        return config().MagmaArmor;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D; // upkeep is drained over time in onTick / tickEveryTick
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Holding does nothing; the armor is toggled instead. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int castTick, int mode) {
        // Returning false ends the hold at once, because only toggling has any effect.
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Players get the short value refreshed every tick; other entities the longer
        // one matching the onTick refresh.
        int freeformTicks = entity instanceof ServerPlayer ? 3 : 105;
        // A toggle has no mode, so the striker always uses mode 0.
        LavaMagic.wearArmor(entity, this.striker(instance, entity, 0), freeformTicks);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BUCKET_FILL_LAVA, SoundSource.PLAYERS, 1.2F, 0.6F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.8F, 0.5F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // The armor is removed immediately, without waiting for the refresh to lapse.
        LavaMagic.removeArmor(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The armor is removed before the rest of the forget handling, so it does not outlive the
        // skill.
        LavaMagic.removeArmor(entity);
        super.onForgetSkill(instance, entity);
    }

    /** Drains upkeep for {@code seconds}: true if the armor holds, false if it ran out. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // For example, with magiculePerSecond 4, a player pays 4 each second and a mob pays 20
        // every 5 s. A cost of zero or less skips the check, so the armor costs nothing.
        double cost = cfg().magiculePerSecond * seconds;
        if (cost > 0 && EnergyHelper.isOutOfEnergy(entity, 0.0D, cost)) {
            // The order matters: clear the toggle, run the toggle-off handler to strip the armor,
            // then mark the instance dirty.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Wear-time mastery, counted on every payment (player ticks and mob ticks). */
    private static void wornFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // An interval of zero or less turns off wear mastery and avoids dividing by zero.
        if (interval <= 0) return;
        CompoundTag tag = instance.getOrCreateTag();
        int before = tag.getInt(TAG_WORN);
        int after = before + seconds;
        tag.putInt(TAG_WORN, after);
        // This grants at most one point per payment. With interval 10, going from 8 to 13 crosses
        // 10 and gives one point. With interval 2, going from 0 to 5 still gives only one.
        if (after / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    /** Every tick: refresh the armor, and drain upkeep once per second. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!instance.isToggled()) return;
        // A 3-tick refresh means the armor lapses within 3 ticks once refreshing stops.
        LavaMagic.wearArmor(entity, this.striker(instance, entity, 0), 3);

        // Drain upkeep every 1 s; the armor switches off when magicule runs out.
        if (entity.tickCount % 20 != 0) return;
        // Mastery counts only seconds that were actually paid for.
        if (drain(instance, entity, 1.0D)) wornFor(instance, entity, 1);
    }

    /** Non-player tick: drain 5 s of upkeep, then refresh the armor. */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Skipping players here stops them being charged twice, once here and once every tick.
        if (entity instanceof ServerPlayer) return; // tickEveryTick handles players
        if (!instance.isToggled()) return;

        // Paying first means a failed payment never puts the armor back on.
        if (!drain(instance, entity, 5.0D)) return;
        // 105 ticks outlasts the 100 ticks (5 s) paid for by 5 ticks of slack.
        LavaMagic.wearArmor(entity, this.striker(instance, entity, 0), 105);
        wornFor(instance, entity, 5);
    }
}
