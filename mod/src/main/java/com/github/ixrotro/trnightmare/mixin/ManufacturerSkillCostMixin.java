/*
 * Changes the magicule cost that Magic.isOutOfEnergy checks by rewriting that argument through
 * ManufacturerFusionHelper before the method body runs.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.ManufacturerFusionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = Magic.class, remap = false)
public abstract class ManufacturerSkillCostMixin {

    /**
     * ordinal = 1 picks the second double parameter, the magicule cost, not the aura cost at
     * ordinal 0; rewriting it at HEAD means every later use inside isOutOfEnergy sees the
     * multiplied value, while auraCost passes through unchanged.
     */
    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;DD)Z", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double trnightmare$manufacturerMagiculeCost(double magiculeCost, LivingEntity entity,
                                                        ManasSkillInstance instance, double auraCost) {
        return ManufacturerFusionHelper.applyMagiculeMultiplier(entity, instance, magiculeCost);
    }
}
