/*
 * Raises the damage of physical attacks made by the holder while isLagunaPassiveActive reports the
 * skill as on, adding a flat 10 plus a bonus that grows with the holder's EP. canBeToggled always
 * allows toggling, and onDamageEntity rewrites the pending damage through the Changeable.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class UnarmedCombatBlessingSkill extends LagunaSkill {
    public UnarmedCombatBlessingSkill() {
        super(Skill.SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/laguna/windb.png");
    }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(isLagunaPassiveActive(instance,entity)&& TensuraDamageHelper.isPhysicalAttack(source)) {
            Float base = amount.get();
            // A null amount is left untouched, so only a present value gets the bonus.
            if (base != null) {
                double ep = TensuraEPCapability.getEP(entity);
                // Each full 100,000 EP adds 10 bonus, capped at 70. For example, 350,000 EP floors
                // to 3 blocks, giving 30 bonus, so a 20 damage hit becomes 20 + 10 + 30 = 60. Any
                // EP of 700,000 or more gives the full 70.
                double blocks = Math.floor(ep / 100_000D);
                double bonus = Math.min(70.0D, blocks * 10.0D);
                amount.set(base + 10.0F + (float) bonus);
            }
        }
        return true;
    }


}
