/*
 * A Lust variant of the Asmodeus skill that gates learning on an eligibility check for the Lust
 * personality and the Asmodeus skill id, and re-runs that check after each parent tick. It can be
 * toggled, and although ticking is reported off, its tick still chains to the parent. While
 * toggled, slotted and on the server, each hit taken has a one-in-ten chance to strip the bearer's
 * non-skill effects and heal it to full.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

public class LustManasSkill extends AsmodeusSkill {
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Lust heals on taken damage rather than on tick. */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A failed check returns before the parent's learn logic runs.
        if (!ManasSkillEligibilityHelper.ensureEligibility(instance, entity, PersonalityRegistry.LUST.getId(), UltimateSkills.ASMODEUS.getId())) {
            return;
        }
        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // The result is ignored here; the call runs for its own effect after the parent tick.
        ManasSkillEligibilityHelper.ensureEligibility(instance, entity, PersonalityRegistry.LUST.getId(), UltimateSkills.ASMODEUS.getId());
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the eligibility check and the parent's own rule must pass.
        return ManasSkillEligibilityHelper.isEligible(entity, PersonalityRegistry.LUST.getId(), UltimateSkills.ASMODEUS.getId()) && super.canLearnSkill(instance, entity);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource damageSource, Changeable<Float> baseDamage) {
        if (instance.isToggled() && this.isInSlot(entity, instance) && !entity.level().isClientSide()) {
            // nextInt(10) gives 0 to 9, so only a roll of 0 triggers the effect, a 10% chance per
            // hit.
            if (entity.getRandom().nextInt(10) != 0) {
                return true;
            } else {
                this.applyArousalLikeEffect(entity);
                return true;
            }
        } else {
            return true;
        }
    }

    private void applyArousalLikeEffect(LivingEntity entity) {
        // Only effects lacking the skill-effect tag match, so skill-granted effects stay.
        Predicate<Holder<MobEffect>> predicate = (Holder<MobEffect> effect) -> !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
        TensuraMobEffect.removePredicateEffect(entity, predicate, 0.0);
        // With 40 max and 12 current health this heals 28; the clamp keeps the heal from going
        // negative.
        float missingHealth = Math.max(0.0F, entity.getMaxHealth() - entity.getHealth());
        if (missingHealth > 0.0F) {
            entity.heal(missingHealth);
        }

    }
}
