/*
 * Forces a ranged barrier's static instant-break check to return true whenever
 * SandalphonHelper.canInstaBreakBarriers accepts the attacker; for any other attacker the
 * barrier's own decision stands.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SandalphonHelper;

import io.github.manasmods.tensura.entity.magic.barrier.RangedBarrierEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sandalphon: an attacker for whom {@code SandalphonHelper.canInstaBreakBarriers} holds breaks any
 * ranged barrier at once.
 */
@Mixin(value = RangedBarrierEntity.class, remap = false)
public class RangedBarrierSandalphonMixin {

    @Inject(method = "shouldInstaBreak", at = @At("HEAD"), cancellable = true, remap = false)
    private static void sandalphonRemoveInSlot(LivingEntity attacker, Entity target,
            CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value at HEAD cancels the original method, so the target is never
        // examined for such attackers; when the helper refuses, nothing is set and the original
        // check runs.
        if (SandalphonHelper.canInstaBreakBarriers(attacker)) cir.setReturnValue(true);
    }
}
