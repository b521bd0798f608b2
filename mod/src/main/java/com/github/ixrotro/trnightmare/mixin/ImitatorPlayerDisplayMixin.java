/*
 * Replaces the display name of a server-side player whose imitator identity is active with
 * ImitatorIdentityState.resolveDisplay, cancelling vanilla getDisplayName at its head.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorIdentityState;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public class ImitatorPlayerDisplayMixin {

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$spoofDisplayName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        if (!(self instanceof ServerPlayer sp)) {
            return;
        }
        if (!ImitatorIdentityState.isActive(sp)) {
            return;
        }
        // While the identity for this UUID is being resolved, the vanilla display name is
        // returned, so lookups made during resolution see the real name.
        if (ImitatorIdentityState.isResolvingIdentity(sp.getUUID())) {
            return;
        }
        cir.setReturnValue(ImitatorIdentityState.resolveDisplay(sp));
    }
}
