/*
 * Cancels LocalPlayer.moveTowardsClosestSpace at its start while the local player has the Mind
 * Projection effect, so the client does not push the player out of blocks it overlaps; without the
 * effect the original runs.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the client's push-out towards the closest free space while Mind
 * Projection is active.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMindProjectionMixin {

    @Inject(method = "moveTowardsClosestSpace(DD)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$mindProjectionSkipPushOut(double x, double z, CallbackInfo ci) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        // Only whether the effect is present is checked; its amplifier and remaining duration make
        // no difference.
        if (player.hasEffect(NightmareMobEffects.MIND_PROJECTION)) {
            ci.cancel();
        }
    }
}
