/*
 * Halves physical-attack damage taken while the Laguna toggle check passes. Toggling is always
 * allowed, and ticking follows that same check.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class FortitudeBlessingSkill extends LagunaSkill {
    public FortitudeBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/durability.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return this.isLagunaToggleActive(instance,entity);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Uses the toggle check rather than the slot check the elemental blessings use, so
        // toggling off ends the reduction. For example, 8 physical damage becomes 4. Returning
        // true lets the hit go ahead.
        if (this.isLagunaToggleActive(instance, entity) && TensuraDamageHelper.isPhysicalAttack(source)) {
            amount.set(amount.get() * 0.5F);
        }
        return true;
    }
}
