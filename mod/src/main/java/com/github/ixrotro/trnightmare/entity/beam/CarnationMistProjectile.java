package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.ability.skill.unique.CarnationSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Carnation's Predation Mode mist: a Beelzebuth-style mist that drains EP
 * ({@code predationEPDrain}), corrodes living targets and may copy
 * {@code predationSkillNumber} skills at {@code predationSkillChance} without a kill. A target
 * killed inside it is devoured: all skills are rolled for and {@code predationEPSteal} of its EP
 * goes to the caster. Values in {@link NightmareUniqueSkillConfig.Carnation}.
 */
public class CarnationMistProjectile extends BeelzebuthMistProjectile {
    public CarnationMistProjectile(EntityType<? extends CarnationMistProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public CarnationMistProjectile(Level level, LivingEntity owner) {
        this(NightmareEntityTypes.CARNATION_MIST.get(), level);
        this.setOwner(owner);
    }

    @Override
    protected void devourTarget(LivingEntity target, LivingEntity owner) {
        NightmareUniqueSkillConfig.Carnation cfg = CarnationSkill.cfg();
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, cfg.predationEPDrain, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }
        if (target.isAlive()) {
            if (target.getRandom().nextFloat() * 100.0F < cfg.predationSkillChance) {
                NightmarePredationHelper.devourRandomSkills(this, target, owner, Math.max(1, cfg.predationSkillNumber), 0.0F);
            }
            MobEffectInstance effect = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CORROSION),
                    cfg.predationCorrosionDuration, cfg.predationCorrosionLevel, true, false, true);
            TensuraMobEffect.addEffect(target, effect, owner, this.getSkill() != null ? this.getSkill().getSkill() : null, this.getMode());
        } else {
            NightmarePredationHelper.devourAllSkills(this, target, owner, NightmarePredationHelper.defaultMagicCopyChance());
            this.devourEP(target, owner, cfg.predationEPSteal);
        }
    }
}
