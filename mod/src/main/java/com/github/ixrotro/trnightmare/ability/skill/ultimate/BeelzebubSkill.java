/*
 * Defines an ultimate-type skill whose only active behaviour is healing its holder on every tick
 * it is allowed to run. cfg() resolves the Beelzebub config section on each call. Both the
 * magicule cost of acquiring the skill and the heal amount are read through it. canTick lets only
 * instances with a mastery of 0 or more tick, and onTick then does the healing.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ultimate skill Beelzebub (trnightmare:beelzebub). Ultraspeed Regeneration heals the holder
 * every tick by the configured amount.
 */
public class BeelzebubSkill extends Skill {

    public BeelzebubSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public static NightmareUltSkillConfig.Beelzebub cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // If the registry has no config or no Beelzebub section, a new default section is
        // returned, so callers never receive null.
        return root != null && root.Beelzebub != null ? root.Beelzebub : new NightmareUltSkillConfig.Beelzebub();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/beelzebub.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery stops the tick entirely, so onTick never runs for it.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ultraspeed Regeneration: server side, only while hurt and alive.
        if (entity.level().isClientSide() || !entity.isAlive()) return;
        // The configured double is cast to float for heal. At full health the heal call is
        // skipped.
        if (entity.getHealth() < entity.getMaxHealth()) entity.heal((float) cfg().ultraspeedRegenHpPerTick);
    }
}
