/*
 * Ties the Michael ultimate skill to the Justice personality: learning and ticking go ahead only
 * when the eligibility helper agrees. On the server, each tick while the skill is in a slot keeps
 * the castle guard active and advances it. While the guard is active, incoming damage is zeroed
 * unless it bypasses invulnerability or carries a barrier-bypass level of 2.0 or more.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelSkill;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class JusticeManasSkill extends MichaelSkill {

    /**
     * Skips the parent's learn logic entirely when ensureEligibility returns false.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!ManasSkillEligibilityHelper.ensureEligibility(
                instance, entity, PersonalityRegistry.JUSTICE.getId(), UltimateSkills.MICHAEL.getId())) return;
        super.onLearnSkill(instance, entity);
    }

    /**
     * Always true, so onTick runs every tick and performs its own eligibility and slot checks.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!ManasSkillEligibilityHelper.ensureEligibility(
                instance, entity, PersonalityRegistry.JUSTICE.getId(), UltimateSkills.MICHAEL.getId())) return;
        // Client side or out of slot does nothing; otherwise the guard is activated with 0 only
        // when inactive, then ticked with 0.
        if (!entity.level().isClientSide() && isInSlot(entity, instance)) {
            if (!CastleGuardHelper.isCastleGuardActive(entity))
                CastleGuardHelper.activate(entity, instance, 0);
            CastleGuardHelper.tickInSlot(instance, entity, 0);
            return;
        }
    }

    /**
     * Short-circuit means the parent check is skipped for ineligible entities.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(
                entity, PersonalityRegistry.JUSTICE.getId(), UltimateSkills.MICHAEL.getId())
                && super.canLearnSkill(instance, entity);
    }

    /**
     * Returns true to let the damage through unchanged; returns false after setting the amount to
     * zero.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> amount) {
        // An active castle guard cancels all damage except invulnerability-bypassing or strong barrier-bypassing sources
        if (isInSlot(owner, instance) && !owner.level().isClientSide()
                && CastleGuardHelper.isCastleGuardActive(owner)) {
            if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                return true;
            // For example, a level of 1.5 is still cancelled, while 2.0 passes.
            if (source instanceof TensuraDamageSource tds && tds.tensura$getBarrierBypassLevel() >= 2.0f)
                return true;
            amount.set(0f);
            return false;
        }
        return true;
    }
}
