/*
 * Hooks EnergyHelper.isOutOfEnergy at its head and targets its second double argument (ordinal 1),
 * handing the value back as received before the method reads it.
 */
package com.github.ixrotro.trnightmare.mixin;

import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(EnergyHelper.class)
public class SoulTraitEnergyMixin {

    @ModifyVariable(method = "isOutOfEnergy(Lnet/minecraft/world/entity/LivingEntity;DD)Z", at = @At("HEAD"), argsOnly = true, remap = false, ordinal = 1)
    private static double trnightmare$honoredOneCost(double original, LivingEntity entity) {
        return original;
    }
}
