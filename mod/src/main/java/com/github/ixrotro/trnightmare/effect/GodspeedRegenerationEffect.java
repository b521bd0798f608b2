/*
 * A beneficial regeneration effect that, every 10 ticks on the server, restores missing health and
 * spiritual health. Each is capped by HealFatigue at the INFINITE tier and paid for in magicule by
 * every entity, not just players. The cost per point depends on whether the source skill is
 * mastered, and an entity that can't pay in full gets the share it can afford. Vanilla removes an
 * effect whose tick returns false, so the early exits end the effect.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.HealFatigue;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.awt.Color;
import java.util.Optional;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class GodspeedRegenerationEffect extends TensuraMobEffect {
    public GodspeedRegenerationEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(186, 255, 198).getRGB());
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // On the client, for a dead entity, or while healing is cancelled, returning false ends
        // the effect.
        if (entity.level().isClientSide() || !entity.isAlive() || SkillUtils.shouldCancelHealing(entity)) {
            return false;
        }

        // Max health here is the value after severance, so with all of it severed there is nothing
        // left to heal.
        double maxHealth = EffectStorage.getSeveranceMaxHealth(entity);
        if (maxHealth <= 0) {
            return false;
        }

        MobEffectInstance current = entity.getEffect(NightmareMobEffects.GODSPEED_REGENERATION);
        if (current == null) {
            return false;
        }

        boolean mastered = isMastered(entity, current);
        // Mastery halves the health cost from 80 to 40 but raises the spiritual cost from 240 to
        // 290 per point.
        float hpCost = mastered ? 40F : 80F;
        float shpCost = mastered ? 290F : 240F;

        // Math.max keeps the gap at zero when health is above the severed maximum.
        float lackedHealth = Math.max(0F, (float) maxHealth - entity.getHealth());
        lackedHealth = HealFatigue.capHealth(entity, HealFatigue.Tier.INFINITE, lackedHealth, maxHealth);
        if (lackedHealth > 0) {
            float healedHp = healHp(entity, lackedHealth, hpCost);
            if (healedHp > 0) {
                entity.heal(healedHp);
                HealFatigue.recordHeal(entity, HealFatigue.Tier.INFINITE, healedHp, maxHealth);
            }
        }

        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxShp > 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double currentShp = existence.getSpiritualHealth();
            double lackedShp = maxShp - currentShp;
            lackedShp = HealFatigue.capSpiritual(entity, HealFatigue.Tier.INFINITE, lackedShp, maxShp);
            if (lackedShp > 0) {
                float healedShp = healShp(entity, (float) lackedShp, shpCost);
                if (healedShp > 0) {
                    existence.setSpiritualHealth(Math.min(maxShp, currentShp + healedShp));
                }
            }
        }

        // The client case returned earlier, so the level is a ServerLevel here. Particles appear
        // only when tickCount is also a multiple of 10 on a tick call.
        if (entity.tickCount % 10 == 0) {
            ((ServerLevel) entity.level()).sendParticles(
                    ParticleTypes.COMPOSTER,
                    entity.getX(),
                    entity.getY() + 1.0D,
                    entity.getZ(),
                    1,
                    0.0D, 0.0D, 0.0D,
                    0.0D
            );
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }

    /**
     * Uses the mastery of the skill named by the instance's source ability, as the entity holds
     * it. If there is no Tensura source, no skill, or the entity lacks that skill, amplifier 1 or
     * more counts as mastered.
     */
    private boolean isMastered(LivingEntity entity, MobEffectInstance instance) {
        if (instance instanceof TensuraMobEffectInstance tensura) {
            AbilitySlot slot = tensura.tensura$getSourceAbility();
            if (slot != null && slot.getSkill() != null) {
                Skills skills = SkillAPI.getSkillsFrom(entity);
                Optional<ManasSkillInstance> source = skills.getSkill(slot.getSkill());
                if (source.isPresent()) {
                    return source.get().isMastered(entity);
                }
            }
        }
        return instance.getAmplifier() >= 1;
    }

    /**
     * Asks for ceil(lacked × cost) magicule and takes the lacking part back off. For example, 2.5
     * missing at cost 80 asks for 200. If 40 is lacking, it heals 2.5 - 0.5 = 2, never less than
     * zero.
     */
    private float healHp(LivingEntity entity, float lackedHealth, float costPer) {
        if (lackedHealth <= 0F || costPer <= 0F) {
            return 0F;
        }
        double lackingMagicule = EnergyHelper.isOutOfMagiculeConsuming(
                entity,
                Math.ceil(lackedHealth * costPer),
                entity instanceof Player ? 0.0D : 10.0D
        );
        return Math.max(0F, lackedHealth - (float) (lackingMagicule / costPer));
    }

    /**
     * Same as healHp with the spiritual cost. For example, 1 missing point at 240 with 60 lacking
     * restores 0.75.
     */
    private float healShp(LivingEntity entity, float lackedShp, float costPer) {
        if (lackedShp <= 0F || costPer <= 0F) {
            return 0F;
        }
        double lackingMagicule = EnergyHelper.isOutOfMagiculeConsuming(
                entity,
                Math.ceil(lackedShp * costPer),
                entity instanceof Player ? 0.0D : 10.0D
        );
        return Math.max(0F, lackedShp - (float) (lackingMagicule / costPer));
    }
}
