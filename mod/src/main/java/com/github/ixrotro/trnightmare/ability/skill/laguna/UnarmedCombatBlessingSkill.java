/*
 * Adds flat bonus damage to physical attacks made by the owner while the Laguna passive is active,
 * scaled by the owner's EP. The only behaviour is in onDamageEntity, which changes the Changeable
 * amount in place and always returns true so the hit continues.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unarmed Combat's Blessing — extra skill, requires Laguna's passive to be active.
 *
 * Adds damage to physical attacks dealt by the owner:
 *  flat +10 base + floor(EP/100,000) * 10, the EP part capped at +70 (EP ≥ 700,000).
 */
public class UnarmedCombatBlessingSkill extends LagunaSkill {

    public UnarmedCombatBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/extra/windb.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        // Without the passive, the amount is left unchanged.
        if (!isLagunaPassiveActive(instance, owner)) return true;
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            Float current = amount.get();
            // A null amount is left alone instead of being unboxed.
            if (current == null) return true;
            double ep = TensuraEPCapability.getEP(owner);
            // EP 350,000 gives floor(3.5) × 10 = 30, for a total of +40. EP 1,200,000 would give
            // 120 but is capped at 70, for a total of +80.
            double bonus = Math.min(70.0, Math.floor(ep / 100000.0) * 10.0);
            amount.set(current + 10.0F + (float) bonus);
        }
        return true;
    }
}
