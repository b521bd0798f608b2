package com.github.ixrotro.trnightmare.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.neoforged.neoforge.common.damagesource.DamageContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the damage returned by the container finite: positive infinity becomes
 * {@link Float#MAX_VALUE}, negative infinity becomes zero, and NaN falls back to the
 * original damage (or zero if that is NaN too).
 */
@Mixin(value = DamageContainer.class, remap = false)
public abstract class DamageContainerFiniteMixin {

    @ModifyReturnValue(method = "getNewDamage", at = @At("RETURN"))
    private float trnightmare$keepDamageFinite(float damage) {
        // Finite values, negatives included, are returned unchanged.
        if (Float.isFinite(damage)) return damage;
        if (damage == Float.POSITIVE_INFINITY) return Float.MAX_VALUE;
        if (damage == Float.NEGATIVE_INFINITY) return 0.0F;

        float original = ((DamageContainer) (Object) this).getOriginalDamage();
        // For example, an original damage of 12.0 gives 12.0, and a positive-infinite original is
        // capped to Float.MAX_VALUE.
        return Float.isNaN(original) ? 0.0F : Math.min(original, Float.MAX_VALUE);
    }
}
