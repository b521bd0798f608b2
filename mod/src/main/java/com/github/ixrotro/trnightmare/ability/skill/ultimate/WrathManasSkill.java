/*
 * Boosts outgoing damage for a Wrath variant of the Satanael skill, and limits who can learn it
 * through the eligibility helper using the WRATH personality and SATANAEL ultimate ids. While
 * toggled on the server, each hit gains flat damage from magicule held beyond 255% of the maximum.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class WrathManasSkill extends SatanaelSkill {

    /**
     * Percent of max magicule where the bonus starts, so it applies only when current magicule
     * exceeds its maximum.
     */
    private static final double THRESHOLD_PERCENT = 255;
    private static final int BONUS_CAP           = 500;

    @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return true; }
    @Override public boolean canTick(ManasSkillInstance i, LivingEntity e)      { return true; }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // When the helper reports ineligible, the parent's learn handling is skipped.
        if (!ManasSkillEligibilityHelper.ensureEligibility(instance, entity,
                PersonalityRegistry.WRATH.getId(),
                UltimateSkills.SATANAEL.getId())) {
            return;
        }

        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);

        // Runs after the parent tick each tick; its result is ignored.
        ManasSkillEligibilityHelper.ensureEligibility(instance, entity,
                PersonalityRegistry.WRATH.getId(),
                UltimateSkills.SATANAEL.getId());
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(entity,
                PersonalityRegistry.WRATH.getId(),
                UltimateSkills.SATANAEL.getId())
                && super.canLearnSkill(instance, entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance i, LivingEntity owner,
                                  LivingEntity target, DamageSource src,
                                  Changeable<Float> amount) {
        // Always returns true; client-side or untoggled hits keep their amount.
        if (!i.isToggled() || owner.level().isClientSide()) return true;

        double current = TensuraStorages.getExistenceFrom(owner).getMagicule();
        double max     = EnergyHelper.getMaxMagicule(owner);
        // Avoids dividing by a zero or negative max.
        if (max <= 0) return true;

        double pct   = (current / max) * 100.0;
        double over  = Math.max(0.0, pct - THRESHOLD_PERCENT);
        // Example: current 3000 with max 1000 gives 300%, so 45 over and bonus 45; the 500 cap is
        // reached at 755%.
        int    bonus = (int) Math.min(BONUS_CAP, Math.floor(over));
        if (bonus <= 0) return true;

        amount.set(amount.get() + bonus);
        return true;
    }
}
