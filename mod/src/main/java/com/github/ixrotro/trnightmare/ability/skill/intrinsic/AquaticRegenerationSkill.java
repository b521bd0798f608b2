/*
 * Defines a toggleable intrinsic skill that applies Self Regeneration when toggled on and removes
 * it when toggled off. Each config value is read through cfg() when it is needed, so the magicule
 * cost and regeneration levels follow the current config. Toggling on checks energy first. If the
 * holder is out of energy, the instance is switched back off and no effect is granted.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Intrinsic skill Aquatic Regeneration (trnightmare:aquatic_regeneration): toggling it on costs
 * magicules and grants Self Regeneration until it is toggled off.
 */
public class AquaticRegenerationSkill extends Skill {
    /**
     * This default section is shared by every call to cfg() when the registry has no config or the
     * config has no AquaticRegeneration section.
     */
    private static final NightmareIntrinsicSkillConfig.AquaticRegeneration FALLBACK = new NightmareIntrinsicSkillConfig.AquaticRegeneration();

    /**
     * The registry is queried on every call, so a reloaded config is used on the next cost or
     * toggle.
     */
    private static NightmareIntrinsicSkillConfig.AquaticRegeneration cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.AquaticRegeneration != null ? root.AquaticRegeneration : FALLBACK;
    }

    public AquaticRegenerationSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/aquatic_regeneration.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The same configured cost is returned for every mode and entity.
        return cfg().magiculeCost;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle is undone and the instance is marked dirty so the change is recorded, and
        // nothing is added, so the skill is never left on without its effect.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            instance.setToggled(false);
            instance.markDirty();
            return;
        }
        // Levels are used as the amplifier, as elsewhere in this mod's intrinsic configs.
        int level = instance.isMastered(entity) ? cfg().regenLevelMastered : cfg().regenLevel;
        // INFINITE_DURATION keeps the effect until onToggleOff removes it. The flags are ambient,
        // visible and showIcon, so the effect shows an icon but no particles.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION), MobEffectInstance.INFINITE_DURATION, level, false, false, true));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removal goes by effect type, so any Self Regeneration on the entity is cleared, whatever
        // its source.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
    }
}
