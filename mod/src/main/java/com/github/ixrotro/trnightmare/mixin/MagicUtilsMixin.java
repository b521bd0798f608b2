/*
 * Widens Tensura's chant checks so that chant annulment reported by ChantAnnulmentHelper counts as
 * having chant annulment and also cuts the chant time down.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.util.ChantAnnulmentHelper;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.manasmods.tensura.ability.magic.MagicUtils;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = MagicUtils.class, remap = false)
public abstract class MagicUtilsMixin {

    /** Also reports chant annulment while Raphael's chant annulment is active. */
    @ModifyReturnValue(method = "hasChantAnnulment", remap = false, at = @At("RETURN"))
    private static boolean trnightmareRaphaelChantAnnulment(boolean original, LivingEntity entity) {
        // Short-circuits, so the helper is only consulted when the original check returned false.
        if (original) {
            return true;
        }
        return ChantAnnulmentHelper.active(entity);
    }

    /** Caps the chant time at one tick while chant annulment is active. */
    @ModifyReturnValue(method = "getChantTime", remap = false, at = @At("RETURN"))
    private static int trnightmareRaphaelInstantChant(int original, LivingEntity entity, int baseChantTime) {
        if (ChantAnnulmentHelper.active(entity)) {
            // Takes a minimum rather than setting a fixed value: 40 becomes 1, but an original 0
            // stays 0.
            return Math.min(original, 1);
        }
        return original;
    }
}
