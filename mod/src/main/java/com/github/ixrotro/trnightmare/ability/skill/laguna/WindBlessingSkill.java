/*
 * An Extra skill whose Laguna toggle enables ticking and which grants Wind Manipulation when
 * learned. While it sits in a Laguna slot, it halves incoming wind damage for owners with at least
 * 2,000,000 EP and adds the Laguna blessing bonus to wind damage the owner deals.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class WindBlessingSkill extends LagunaSkill {

    public WindBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/windb.png");
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance manasSkillInstance, int mode) {
        return 20.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return isLagunaToggleActive(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Wind Manipulation is granted on every learn, with no mastery or temporary-instance
        // check.
        LegacySkillHelper.learnSkill(entity, ExtraSkills.WIND_MANIPULATION.get());
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!isLagunaInSlot(instance, entity)) return true;
        if (TensuraDamageHelper.isWindDamage(source)) {
            double ep = TensuraEPCapability.getEP(entity);
            if (ep >= 2_000_000) {
                // Example: 12 wind damage at 2,000,000 EP or more becomes 6. The hook always
                // returns true, so the reduced damage still applies.
                amount.set(amount.get() * 0.5F);
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (isLagunaInSlot(instance, owner) && TensuraDamageHelper.isWindDamage(source)) {
            // The bonus is a flat addition, so it adds the same amount to small and large hits,
            // and the hook returns true either way.
            amount.set(amount.get() + getLagunaBlessingDamageBonus(owner));
        }
        return true;
    }
}
