/*
 * Hooks the start of DeathHandler.gearGetEP and cancels the whole method when the item in the
 * given slot is marked bound by DaemonMaterialHelper.isBound, so that slot's gear is never handed
 * any share of the EP.
 */
package com.github.ixrotro.trnightmare.mixin.tensura;

import com.github.ixrotro.trnightmare.feature.materialcreation.DaemonMaterialHelper;

import io.github.manasmods.tensura.handler.DeathHandler;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Daemon-bound gear is skipped when equipped gear gains EP. */
@Mixin(value = DeathHandler.class, remap = false)
public class DeathHandlerDaemonGearMixin {

    /**
     * The injector matches by the full descriptor (LivingEntity, EquipmentSlot, double);
     * cancellable = true is required for ci.cancel() to take effect.
     */
    @Inject(method = "gearGetEP(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;D)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$skipDaemonBoundGearEp(LivingEntity entity, EquipmentSlot slot, double totalEP,
                                                          CallbackInfo ci) {
        // The stack is read from the slot at call time, so the check follows whatever is equipped
        // right now; totalEP is not used here.
        ItemStack stack = entity.getItemBySlot(slot);
        if (DaemonMaterialHelper.isBound(stack)) {
            // Cancelling at HEAD skips the entire original body for this slot only; calls for
            // other slots run unchanged.
            ci.cancel();
        }
    }
}
