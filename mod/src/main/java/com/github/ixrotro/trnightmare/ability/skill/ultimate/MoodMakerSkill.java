/*
 * Grants up to three short buffs on the server each tick. It picks them by comparing the holder's
 * health fraction with three configured thresholds. cfg() is read fresh on every tick, so config
 * edits apply at once. Each buff is re-added while its threshold holds and lasts only briefly
 * after.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ultimate skill Mood Maker (trnightmare:mood_maker). Unexpected Manipulation: below each HP
 * threshold (low, mid, high) the holder gets the matching buff (damage, speed, resistance).
 */
public class MoodMakerSkill extends Skill {

    public MoodMakerSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Never returns null: when the registry has no config or its MoodMaker section is null, a new
     * default section is built for this call.
     */
    public static NightmareUltSkillConfig.MoodMaker cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.MoodMaker != null ? root.MoodMaker : new NightmareUltSkillConfig.MoodMaker();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/mood_maker.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The max-health check keeps the division below from dividing by zero.
        if (entity.level().isClientSide() || entity.getMaxHealth() <= 0) return;
        NightmareUltSkillConfig.MoodMaker c = cfg();
        // The three checks are separate ifs, so one low ratio can earn several buffs. For example,
        // 6 of 20 HP gives 0.3, which passes every threshold set at 0.3 or above.
        double ratio = entity.getHealth() / entity.getMaxHealth();
        if (ratio <= c.unexpectedManipulationHpThreshold) buff(entity, MobEffects.DAMAGE_BOOST, c.unexpectedManipulationDamageAmplifier);
        if (ratio <= c.unexpectedManipulationHpThresholdMid) buff(entity, MobEffects.MOVEMENT_SPEED, c.unexpectedManipulationSpeedAmplifier);
        if (ratio <= c.unexpectedManipulationHpThresholdHigh) buff(entity, MobEffects.DAMAGE_RESISTANCE, c.unexpectedManipulationResistanceAmplifier);
    }

    /**
     * 40 ticks is two seconds. The flags make the effect non-ambient, with no particles but with
     * an icon shown.
     */
    private static void buff(LivingEntity entity, Holder<MobEffect> effect, int amplifier) {
        // Short refreshed buff, so it ends soon after HP rises above the threshold.
        entity.addEffect(new MobEffectInstance(effect, 40, amplifier, false, false, true));
    }
}
