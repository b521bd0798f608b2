/*
 * Wraps the first magicule-cost check in InstantRegenerationEffect's tick. When
 * DroleEntity.forbidsHeal is true for the entity and its missing health, the check reports 0
 * instead of running.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.entity.demon.DroleEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.manasmods.tensura.effect.ability.InstantRegenerationEffect;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = InstantRegenerationEffect.class, remap = false)
public class InstantRegenerationPatienceMixin {
    @WrapOperation(
            method = "applyEffectTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/EnergyHelper;isOutOfMagiculeConsuming(Lnet/minecraft/world/entity/LivingEntity;DD)D",
                    ordinal = 0
            )
    )
    private double trnightmare$freeForbiddenHeal(LivingEntity entity, double requiredMagicules, double usedMagicules,
            Operation<Double> original, @Local(name = "lackedHealth") float lackedHealth) {
        // When the heal is forbidden, the original EnergyHelper call is never made and 0.0 is
        // returned in its place. Otherwise the call runs with its original arguments.
        return DroleEntity.forbidsHeal(entity, lackedHealth) ? 0.0D : original.call(entity, requiredMagicules, usedMagicules);
    }
}
