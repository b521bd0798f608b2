/*
 * Hides entities under the complete-concealment effect from the analysis overlay at two points in
 * its rendering. The redirect in renderAnalysis drops such an entity when it is picked as the
 * aimed-at target. The HEAD hook on renderEntityAnalysis cancels the draw when a concealed entity
 * is passed in directly.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.tensura.handler.client.OverlayHandler;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OverlayHandler.class, remap = false)
public class OverlayHandlerConcealmentMixin {
    @Redirect(method = "renderAnalysis", remap = false,
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/util/ObjectSelectionHelper;getTargetingEntity(Lnet/minecraft/world/entity/LivingEntity;DZZ)Lnet/minecraft/world/entity/LivingEntity;"))
    private static LivingEntity trnightmare$skipConcealedTarget(LivingEntity player, double distance,
                                                                boolean includeBlocks, boolean includeFluids) {
        // The original lookup runs unchanged with the same distance and block and fluid flags, so
        // only its result is filtered.
        var target = ObjectSelectionHelper.getTargetingEntity(player, distance, includeBlocks, includeFluids);
        // A concealed target is reported as null, which is the same result the lookup gives when
        // nothing is aimed at; any other result, null included, passes through.
        if (target != null && target.hasEffect(NightmareMobEffects.COMPLETE_CONCEALMENT)) return null;
        return target;
    }
    @Inject(method = "renderEntityAnalysis", at = @At("HEAD"), cancellable = true, remap = false)
    private static void trnightmare$cancelConcealedAnalysis(LivingEntity entity, CallbackInfo ci) {
        // Cancelling at HEAD means no part of the entity analysis is drawn.
        if (entity.hasEffect(NightmareMobEffects.COMPLETE_CONCEALMENT)) ci.cancel();
    }
}
