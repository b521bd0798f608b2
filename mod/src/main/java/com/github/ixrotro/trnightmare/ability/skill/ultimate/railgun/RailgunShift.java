/*
 * Runs the Level 6 Shift mode for an ultimate skill instance. press checks node ownership, an
 * already running shift, the mode cooldown and the magicule cost, then stores an end time through
 * RailgunUlt.setShiftUntil and sets an active flag in the instance tag. tick does nothing until
 * that flag is set; after that it prevents fall damage and calls finish with the penalty once the
 * end time has passed. finish clears both the flag and the end time, and applies the cooldown,
 * exhaustion and health cost only when penalty is true.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun;

import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.network.play2client.ElectromasterFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * "Level 6 Shift".
 *
 * <p>A timed state that raises the railgun damage multiplier and softens falls. When it expires,
 * a cooldown, exhaustion effects and a health cost are applied; the health cost never kills.
 */
public final class RailgunShift {
    /**
     * Mode index used as the cooldown slot for onCoolDown and setCoolDown.
     */
    public static final int MODE = 4;
    /**
     * Kept apart from the end time so that expiry is noticed once: shiftActive turns false by
     * itself, but this flag stays true until finish clears it.
     */
    private static final String TAG_ACTIVE = "RailgunShiftActive";

    private RailgunShift() {}

    /**
     * Sends a message when the node is locked or a shift is already running; returns silently when
     * on cooldown or when the magicule cost can't be paid.
     */
    public static void press(ManasSkillInstance instance, LivingEntity entity) {
        if (!RailgunUlt.has(entity, instance, RailgunUlt.Node.LEVEL_6_SHIFT)) {
            ElectromasterSkill.message(entity, Component.translatable(
                    "trnightmare.railgun_level_5.shift.locked").withStyle(ChatFormatting.RED));
            return;
        }
        if (RailgunUlt.shiftActive(instance, entity)) {
            ElectromasterSkill.message(entity, Component.translatable(
                    "trnightmare.railgun_level_5.shift.active").withStyle(ChatFormatting.AQUA));
            return;
        }
        if (instance.onCoolDown(MODE) && !instance.canIgnoreCoolDown(entity, MODE)) return;
        ElectromasterConfig cfg = ElectromasterConfig.get();
        if (EnergyHelper.isOutOfEnergy(entity, 0.0, Math.max(0.0, cfg.shiftMagiculeCost))) return;

        // Duration is at least 20 ticks; 12.5 seconds gives 250 ticks.
        int ticks = Math.max(20, Mth.ceil(cfg.shiftSeconds * 20.0));
        RailgunUlt.setShiftUntil(instance, entity.level().getGameTime() + ticks);
        instance.getOrCreateTag().putBoolean(TAG_ACTIVE, true);
        instance.markDirty();
        Vec3 at = entity.position();
        // The effect packet carries the entity height and the shift duration in ticks.
        ElectromasterFxPacket.send(entity, 15, at, at,
                entity.getBbHeight(), ticks);
        ElectromasterSkill.message(entity, Component.translatable(
                "trnightmare.railgun_level_5.shift.start").withStyle(ChatFormatting.AQUA));
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.5F, 0.6F);
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.5F, 0.5F);
        // Each successful activation grants a mastery point.
        instance.addMasteryPoint(entity);
    }

    public static void tick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        // Also ends the shift, with the penalty, if the instance is no longer ultimate, because
        // shiftActive requires that.
        if (!RailgunUlt.shiftActive(instance, entity)) {
            finish(instance, entity, true);
            return;
        }
        // While falling, a 10-tick Slow Falling effect with no particles or icon is applied again
        // on each tick.
        if (!entity.onGround() && entity.getDeltaMovement().y < 0.0) {
            entity.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 10, 0, false, false,
                    false));
        }
        // Fall distance is zeroed every tick, so landing deals no fall damage.
        entity.resetFallDistance();
        // An ambient sound plays every 30 of the entity's own ticks.
        if (entity.tickCount % 30 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.6F);
        }
    }

    /**
     * Guarded by the flag, so repeated calls do nothing; with penalty false the shift ends
     * quietly, without cooldown, message or sound.
     */
    public static void finish(ManasSkillInstance instance, LivingEntity entity, boolean penalty) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        tag.putBoolean(TAG_ACTIVE, false);
        // An end time of 0 makes shiftActive and the damage multiplier report inactive at once.
        RailgunUlt.setShiftUntil(instance, 0L);
        Vec3 at = entity.position();
        ElectromasterFxPacket.send(entity, 16,
                at, at, 0.0F, 0);
        if (!penalty) return;

        ElectromasterConfig cfg = ElectromasterConfig.get();
        instance.setCoolDown(Math.max(0, cfg.shiftCooldownSeconds), MODE);
        // Paralysis lasts tired ticks and the other effects twice as long at amplifier 1; 4
        // seconds gives 80 and 160 ticks.
        int tired = Math.max(0, Mth.ceil(cfg.shiftExhaustionSeconds * 20.0));
        // Creative players skip the effects and the health cost but still get the cooldown.
        boolean exempt = entity instanceof Player player && player.getAbilities().instabuild;
        if (tired > 0 && !exempt) {
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), tired, 0,
                    false, true, true));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, tired * 2, 1,
                    false, true, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, tired * 2, 1,
                    false, true, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, tired * 2, 1, false, true, true));
        }
        // The cost is a clamped fraction of max health: max 40 at 0.25 costs 10, so health 6 drops
        // to the floor of 1.
        float cost = (float) (entity.getMaxHealth() * Mth.clamp(cfg.shiftHealthCost, 0.0, 1.0));
        if (cost > 0.0F && !exempt) {
            entity.setHealth(Math.max(1.0F, entity.getHealth() - cost));
        }
        ElectromasterSkill.message(entity, Component.translatable(
                "trnightmare.railgun_level_5.shift.end").withStyle(ChatFormatting.GRAY));
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.2F, 0.5F);
    }
}
