/*
 * Makes a living entity under white flame behave as burning while hiding the normal fire overlay,
 * using three hooks on Entity. isOnFire is forced true when
 * WhiteFlameVisualHelper.shouldUseWhiteFlameVisuals says so, and any attempt to clear the shared
 * on-fire flag is turned back to true under the same condition. displayFireAnimation returns false
 * while WHITE_FLAME is present without FREEZING_BURN. Priority 1100, above the default 1000,
 * places these handlers relative to other mixins on Entity.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.flame.WhiteFlameVisualHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, priority = 1100)
public abstract class EntityWhiteFlameFireMixin {

    @ModifyReturnValue(method = "isOnFire()Z", at = @At("RETURN"), remap = false)
    private boolean trnightmare$whiteFlameCountsAsOnFire(boolean current) {
        // An existing true is returned as is, so the helper is consulted only when the entity is
        // not already burning.
        if (current) {
            return current;
        }
        Entity self = (Entity) (Object) this;
        // Only LivingEntity instances are checked; every other entity keeps the original result.
        if (self instanceof LivingEntity living && WhiteFlameVisualHelper.shouldUseWhiteFlameVisuals(living)) {
            return true;
        }
        return current;
    }

    @ModifyReturnValue(method = "displayFireAnimation()Z", at = @At("RETURN"), remap = false)
    private boolean trnightmare$hideCoatingFire(boolean current) {
        Entity self = (Entity) (Object) this;
        // This test uses the effects directly rather than the visual helper. With both WHITE_FLAME
        // and FREEZING_BURN, or with neither, the original result passes through; with WHITE_FLAME
        // alone the overlay is hidden even when the entity is really on fire.
        if (self instanceof LivingEntity living
                && living.hasEffect(NightmareMobEffects.WHITE_FLAME)
                && !living.hasEffect(NightmareMobEffects.FREEZING_BURN)) {
            return false;
        }
        return current;
    }

    @Inject(method = "setSharedFlagOnFire(Z)V", at = @At("RETURN"), cancellable = true, remap = false)
    private void trnightmare$keepWhiteFlameFireFlag(boolean isOnFire, CallbackInfo ci) {
        // A call that sets the flag to true is left alone, which is also what stops the re-entrant
        // call below from looping.
        if (isOnFire) {
            return;
        }
        Entity self = (Entity) (Object) this;
        if (self instanceof LivingEntity living && WhiteFlameVisualHelper.shouldUseWhiteFlameVisuals(living)) {
            // Example: code putting out the fire calls setSharedFlagOnFire(false); the original
            // clears the flag, then this call sets it true again, and that nested call reaches
            // this handler with isOnFire true and returns at once.
            self.setSharedFlagOnFire(true);
            ci.cancel();
        }
    }
}
