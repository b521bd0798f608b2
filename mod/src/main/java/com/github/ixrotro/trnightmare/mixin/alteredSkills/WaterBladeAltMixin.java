/*
 * Overwrites Water Blade's press handling. If the instance tag has "Handled" set, a blade fires
 * after only the energy check, with no water requirement. Otherwise the entity must either have
 * water available according to WaterManipulationSkill.hasWater or spend one stored water point.
 * shootBlade, shadowed from the target class, does the firing.
 */
package com.github.ixrotro.trnightmare.mixin.alteredSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.common.WaterBladeSkill;
import io.github.manasmods.tensura.ability.skill.extra.WaterManipulationSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = WaterBladeSkill.class, remap = false, priority = 917)
public class WaterBladeAltMixin {
    /**
     * At runtime the empty body is bound to the target's private shootBlade, so calls here reach
     * the real implementation.
     */
    @Shadow
    private void shootBlade(ManasSkillInstance instance, LivingEntity livingEntity, int mode){}

    @Overwrite
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        if(instance.getOrCreateTag().getBoolean("Handled"))
        {
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            } else if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            }
            this.shootBlade(instance, entity, mode);
            return;
        }

        if (WaterManipulationSkill.hasWater(entity)) {
            if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            } else {
                this.shootBlade(instance, entity, mode);
            }
        } else {
            IAbility ability = TensuraStorages.getAbilityFrom(entity);
            // Without water at hand, at least 1.0 stored water point is needed. For example, 0.5
            // returns without firing.
            if (ability.getWaterPoint() < 1.0) {
                return;
            } else if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                return;
            } else {
                // The point is deducted only after the energy check passes and before the blade
                // fires. The ability storage is marked dirty afterwards.
                ability.setWaterPoint(ability.getWaterPoint() - 1.0);
                this.shootBlade(instance, entity, mode);
                ability.markDirty();
            }
        }
    }
}
