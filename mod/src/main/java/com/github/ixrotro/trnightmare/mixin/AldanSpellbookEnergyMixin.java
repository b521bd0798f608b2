/*
 * Wraps the TensuraSkill.isOutOfEnergy call made inside EnergyHelper.isOutOfEnergy so that the
 * cost multiplier is rescaled first. The other arguments are forwarded unchanged.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MerlinSkill;
import com.github.ixrotro.trnightmare.feature.legendstaff.LegendStaffs;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the energy cost multiplier of skill energy checks for Merlin's spellbook
 * context and for legend staffs.
 */
@Mixin(value = EnergyHelper.class, remap = false)
public class AldanSpellbookEnergyMixin {

    @WrapOperation(
            method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;IF)Z",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;IF)Z"),
            remap = false
    )
    private static boolean trnightmare$reduceSpellbookMagiculeCost(TensuraSkill skill, LivingEntity entity, ManasSkillInstance instance, int mode, float costMultiplier, Operation<Boolean> original) {
        // Factors are multiplied in turn, so with a spellbook factor of 0.5 and a staff factor of
        // 0.8 a passed multiplier of 1.0 becomes 0.4.
        float multiplier = costMultiplier;

        if (MerlinSkill.isSpellbookCostReductionContext(entity, instance)) {
            multiplier *= MerlinSkill.spellbookCostMultiplier();
        }
        // The staff factor is applied whether or not the spellbook context held.
        multiplier *= LegendStaffs.spellCostMultiplier(entity, instance);

        // Calling through the Operation keeps the wrapped check and any other wrappers of the same
        // call in place.
        return original.call(skill, entity, instance, mode, multiplier);
    }
}
