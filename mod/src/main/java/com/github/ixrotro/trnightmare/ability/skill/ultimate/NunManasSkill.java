/*
 * Restricts a MetatronSkill variant to entities that ManasSkillEligibilityHelper accepts for the
 * NUN personality and the METATRON id, and checks that pair before learning, on learning and on
 * each tick. The skill can always be toggled and always ticks. On damage the parent hook runs
 * first, and then holy hits may grant spiritrons or be doubled.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillEligibilityHelper;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class NunManasSkill extends MetatronSkill {

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // A failed check skips the parent's learn logic entirely.
        if (!ManasSkillEligibilityHelper.ensureEligibility(
                instance,
                entity,
                PersonalityRegistry.NUN.getId(),
                UltimateSkills.METATRON.getId())) {
            return;
        }
        super.onLearnSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent tick runs before the eligibility check, and that check's boolean result is
        // not used here.
        super.onTick(instance, entity);
        ManasSkillEligibilityHelper.ensureEligibility(
                instance,
                entity,
                PersonalityRegistry.NUN.getId(),
                UltimateSkills.METATRON.getId());
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return ManasSkillEligibilityHelper.isEligible(
                entity,
                PersonalityRegistry.NUN.getId(),
                UltimateSkills.METATRON.getId())
                && super.canLearnSkill(instance, entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The parent's result is returned on every path, including the null guard below.
        boolean handled = super.onDamageEntity(instance, owner, target, source, amount);
        if (instance == null || owner == null || target == null || source == null) {
            return handled;
        }
        if (instance.isToggled()) {
            // Kill reward needs the toggle, a target other than the owner, holy damage, and a
            // hit at least as large as the target's current health. It adds 1 to 15 spiritrons,
            // since nextInt(15) gives 0 to 14.
            if (target != owner && TensuraDamageHelper.isHoly(source)
                    && amount.get() >= target.getHealth()) {
                SpiritronHelper.increaseCurrent(owner, owner.getRandom().nextInt(15) + 1);
            }
        }
        // Doubling does not need the toggle, only the skill in a slot, another target, holy damage
        // and full spiritrons. It runs after the kill-reward check, so the reward compares the
        // undoubled amount: a 40 hit on a target with 60 health grants nothing, even though it
        // lands as 80.
        if (isInSlot(owner) && target != owner && TensuraDamageHelper.isHoly(source)) {
            if (SpiritronHelper.currentSpiritrons(owner) >= SpiritronHelper.maxSpiritrons(owner))
                amount.set(amount.get() * 2.0f);
        }
        return handled;
    }
}
