/*
 * A Sariel variant tied to the Hopeful personality. Eligibility for that personality and Sariel is
 * checked when learning is asked for, at learn time, and again on every tick. On a server-side
 * death, if the skill is toggled and slotted, it spends 3000 bond points to bring the entity back
 * at full health; in every other case it defers to Sariel's own death handling.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class HopefulManasSkill extends SarielSkill {

    /**
     * Bond points needed for one revival; both the total check and the amount consumed use it.
     */
    private static final int REVIVAL_COST = 3000;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return super.canTick(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // If the entity is not eligible, the method returns before the parent's learn setup runs.
        if (!ManasSkillEligibilityHelper.ensureEligibility(instance, entity,
                PersonalityRegistry.HOPEFUL.getId(), UltimateSkills.SARIEL.getId())) return;
        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        // Runs after the parent tick, so eligibility is checked again each tick once the Sariel
        // logic has updated.
        ManasSkillEligibilityHelper.ensureEligibility(instance, entity,
                PersonalityRegistry.HOPEFUL.getId(), UltimateSkills.SARIEL.getId());
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(entity,
                PersonalityRegistry.HOPEFUL.getId(), UltimateSkills.SARIEL.getId())
                && super.canLearnSkill(instance, entity);
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // On the client it returns at once, so bond points are only ever spent on the server.
        if (entity.level().isClientSide()) return true;
        if (!instance.isToggled() || !isInSlot(entity, instance)) return super.onDeath(instance, entity, source);

        int totalBondPoints = SarielUnyieldHelper.getTotalBondPoints(instance);
        // Checking the total first means no points are consumed when a revival cannot be afforded.
        if (totalBondPoints < REVIVAL_COST) return super.onDeath(instance, entity, source);

        int consumed = SarielUnyieldHelper.consumeBondPoints(instance, REVIVAL_COST);
        // If the consumed amount comes up short of the cost, the revival is abandoned and normal
        // death handling takes over.
        if (consumed < REVIVAL_COST) return super.onDeath(instance, entity, source);

        entity.setHealth(entity.getMaxHealth());
        entity.clearFire();
        entity.setRemainingFireTicks(0);
        // Sixty ticks of invulnerability (three seconds at 20 ticks per second) keep the revived
        // entity from being killed again straight away.
        entity.invulnerableTime = 60;
        // Returning false, unlike every fallback path that returns the parent's result, marks this
        // death as handled by the revival.
        return false;
    }
}
