/*
 * Defines an intrinsic skill that, on a server-side press, gives the holder the ASSAULT_MODE
 * effect for a configured time and puts the instance on cooldown. While that effect is present,
 * canTick returns true and onTick adds mastery points at a configured tick interval, so mastery
 * builds only during the burst. Mastery selects between two durations. Values come from the
 * AssaultMode section, typed as the BurstTransformation config, and are read again on each cfg()
 * call.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Intrinsic skill Assault Mode (trnightmare:assault_mode): a press enters the Assault Mode burst
 * state for the configured duration, then the skill cools down.
 */
public class AssaultModeSkill extends Skill {
    private static final NightmareIntrinsicSkillConfig.BurstTransformation FALLBACK = new NightmareIntrinsicSkillConfig.BurstTransformation();

    /**
     * If there is no registered config or no AssaultMode section, the shared default instance is
     * used.
     */
    private static NightmareIntrinsicSkillConfig.BurstTransformation cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.AssaultMode != null ? root.AssaultMode : FALLBACK;
    }

    public AssaultModeSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/assault_mode.png");
    }

    public double learningCost() {
        return cfg().epAcquirement;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client calls, and presses while the effect is already active, do nothing, so a running
        // burst is never refreshed and the cooldown is not set again.
        if (entity.level().isClientSide() || entity.hasEffect(NightmareMobEffects.ASSAULT_MODE)) return;
        // Without enough energy the press ends before any effect or cooldown is applied.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
        int duration = isMastered(instance, entity) ? cfg().effectDurationMasteredTicks : cfg().effectDurationTicks;
        // The effect hides its particles but shows an icon. The cooldown below uses integer
        // division, so 610 ticks become 30 seconds and anything under 20 ticks gives 0.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.ASSAULT_MODE, duration, cfg().effectAmplifier, false, false, true));
        // The config counts ticks; the cooldown is set in seconds.
        SkillInstanceCompat.setCooldownForInstance(instance, cfg().applyCooldownTicks / 20);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(NightmareMobEffects.ASSAULT_MODE);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // An interval of 0 or less turns mastery gain off, which also avoids a modulo by zero.
        int every = cfg().masteryPointEveryTicks;
        // With an interval of 20, a point is added on each call where the entity's tick counter is
        // a multiple of 20.
        if (every > 0 && entity.tickCount % every == 0) addMasteryPoint(instance, entity);
    }
}
