/*
 * Fire counterpart of the earth blessing. While the skill sits in the Laguna slot, it halves fire
 * damage taken at high EP and adds a flat bonus to fire damage dealt. Learning it grants
 * FLAME_MANIPULATION. Toggling is always allowed, and ticking follows the Laguna toggle check.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class FireBlessingSkill extends LagunaSkill {
    public FireBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/fire.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Flat cost of 20, whatever the mode.
        return 20.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The damage hooks below check the slot, not this toggle condition.
        return this.isLagunaToggleActive(instance,entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Needs mastery of 0 or more and a permanent instance, so a temporary copy does not grant
        // FLAME_MANIPULATION.
        if (instance.getMastery() >= 0.0F&& !instance.isTemporarySkill()) {
            LegacySkillHelper.learnSkill(entity, (ManasSkill)ExtraSkills.FLAME_MANIPULATION.get());
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!this.isLagunaInSlot(instance, entity)) {
            return true;
        } else {
            // Fire damage is halved only at 2000000 EP or more; for example, 9 becomes 4.5. Other
            // damage passes through unchanged, and the hook always returns true.
            if (TensuraDamageHelper.isFireDamage(source)) {
                double ep = TensuraEPCapability.getEP(entity);
                if (ep >= 2000000.0) {
                    amount.set(amount.get() * 0.5F);
                }
            }

            return true;
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (this.isLagunaInSlot(instance, owner) && TensuraDamageHelper.isFireDamage(source)) {
            // Adds a flat bonus to fire damage dealt; for example, 6 with a bonus of 3 becomes 9.
            amount.set(amount.get() + this.getLagunaBlessingDamageBonus(owner));
        }

        return true;
    }
}
