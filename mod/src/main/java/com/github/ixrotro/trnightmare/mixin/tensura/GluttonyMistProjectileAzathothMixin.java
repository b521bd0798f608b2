/*
 * Intercepts GluttonyMistProjectile.devourTarget at its head and makes two checks in order. The
 * first is the FINISHING_VANILLA_DEVOUR flag and the second is
 * AzathothSoulGluttonyHelper.isAzathothSoulGluttony on the projectile. Only when the flag is not
 * TRUE and the mist is recognised does the helper's devourTarget take over, and the original is
 * then cancelled.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothSoulGluttonyHelper;

import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Gluttony mist devouring to Azathoth Soul Gluttony's own handler when the mist belongs to it,
 * unless the default devour is being finished.
 */
@Mixin(value = GluttonyMistProjectile.class, remap = false)
public abstract class GluttonyMistProjectileAzathothMixin {

    @Inject(method = "devourTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$azathothSoulGluttonyDevour(LivingEntity target, LivingEntity owner, CallbackInfo ci) {
        // Boolean.TRUE.equals treats null as false, so an unset flag does not skip; when it is
        // TRUE the original body runs, so a default devour can finish without being routed back
        // here.
        if (Boolean.TRUE.equals(AzathothSoulGluttonyHelper.FINISHING_VANILLA_DEVOUR.get())) {
            return;
        }
        GluttonyMistProjectile self = (GluttonyMistProjectile) (Object) this;
        if (!AzathothSoulGluttonyHelper.isAzathothSoulGluttony(self)) {
            return;
        }
        // The helper gets the projectile itself plus the original target and owner; cancelling
        // afterwards keeps the original devour from also running.
        AzathothSoulGluttonyHelper.devourTarget(self, target, owner);
        ci.cancel();
    }
}
