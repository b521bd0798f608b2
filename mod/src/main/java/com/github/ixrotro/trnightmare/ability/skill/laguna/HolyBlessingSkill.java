/*
 * A toggleable extra skill. Toggling it on doubles the holy elemental boost and applies holy
 * resistance degradation at 1.0, and toggling it off removes both. While the toggle is active,
 * holy damage taken is halved. Learning a permanent instance with non-negative mastery also grants
 * Holy Magic Release.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.util.AttributeHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class HolyBlessingSkill extends LagunaSkill {
    public HolyBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/light.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.multiplyElementalBoost(entity, NeoNightmareAttributes.HOLY_BOOST, 2.0);
        AttributeHelper.applyDominationDegradation(entity, NeoNightmareAttributes.HOLY_RESIST_DEGRADATION, 1.0);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Passes the same 2.0 multiplier that onToggleOn applied.
        AttributeHelper.removeElementalMultiplier(entity, NeoNightmareAttributes.HOLY_BOOST, 2.0);
        AttributeHelper.removeDominationDegradation(entity, NeoNightmareAttributes.HOLY_RESIST_DEGRADATION);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The Laguna toggle check also requires the skill to be in a slot, or counts it as on when
        // it is equipped on a parent. For example, 20 holy damage becomes 10.
        if (isLagunaToggleActive(instance, entity) && TensuraDamageHelper.isHoly(source)) {
            amount.set(amount.get() * 0.5F);
        }
        // Returns true on every path; only the amount is changed.
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary copies and negative mastery do not grant the extra skill.
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, IntrinsicSkills.HOLY_MAGIC_RELEASE.get());
        }
    }
}
