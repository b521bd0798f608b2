/*
 * Hooks the start of DamagingHandler.triggerDodge so that attacks MemoryDamageHelper classifies as
 * memory attacks can never be dodged.
 */
package com.github.ixrotro.trnightmare.mixin.buffbalance;

import com.github.ixrotro.trnightmare.util.MemoryDamageHelper;

import io.github.manasmods.tensura.handler.DamagingHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DamagingHandler.class, priority = 917, remap = false)
public class DamagingHandlerMemoryMixin {

    @Inject(method = "triggerDodge", at = @At("HEAD"), cancellable = true)
    private static void trnightmare$memoryBypassDodge(LivingEntity hitEntity, DamageSource damageSource, CallbackInfoReturnable<Boolean> cir) {
        if (MemoryDamageHelper.isMemoryAttack(damageSource)) {
            // Setting false cancels the original method. Any other source falls through to the
            // normal dodge logic.
            cir.setReturnValue(false);
        }
    }
}
