/*
 * Beneficial effect tied to the Processor unique skill. While active it emits heat particles
 * around the entity on each effect tick. When removed, it writes a burnout value to the skill's
 * tag, marks the skill untoggled and runs its toggle-off hook. The Processor config section is
 * read once and cached in a static field shared by all instances.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.awt.Color;
import java.util.Optional;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class OverclockEffect extends TensuraMobEffect {
	/**
	 * Stays null until the first removal reads it, after which later config changes are not picked
	 * up.
	 */
	private static NightmareUniqueSkillConfig.Processor cfg;

    public OverclockEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(255, 100, 100).getRGB());
    }

    private static NightmareUniqueSkillConfig.Processor getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Processor;
        }
        return cfg;
    }

    /**
     * Only spawns particles and returns true to keep the effect running; no state changes here.
     */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        ParticleOptions particle = (ParticleOptions)TensuraParticleTypes.HEAT_EFFECT.get();
        TensuraParticleHelper.addParticlesAroundSelf(entity, particle);
        return true;
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // An entity without the Processor skill loses the effect with no further action.
        Optional<ManasSkillInstance> optional = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PROCESSOR.getId());
        if (optional.isPresent()) {
        	// Either toggled heat nullification or a true TimeClock flag on the skill tag divides
        	// the cooldown by 1.5; having both still gives 1.5, not 2.25. For example, a
        	// clockCooldown of 60 yields a Burnout of 40.
        	double multi = SkillUtils.isSkillToggled(entity, ResistanceSkills.HEAT_NULLIFICATION.get()) ?
        			1.5 : optional.get().getOrCreateTag().getBoolean("TimeClock") ? 1.5 : 1.f;
            optional.get().getOrCreateTag().putDouble("Burnout", getCfg().clockCooldown / multi);
            // The skill is marked untoggled before its toggle-off hook runs for this entity.
            optional.get().setToggled(false);
            optional.get().onToggleOff(entity);
        }

    }
}
