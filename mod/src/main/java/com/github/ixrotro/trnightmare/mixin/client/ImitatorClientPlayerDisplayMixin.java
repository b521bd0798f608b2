/*
 * Replaces a Player's getDisplayName result on the client whenever ImitatorClientState holds an
 * active entry for that player's UUID. The spoofed component comes from
 * ImitatorClientState.spoofedDisplay, given the UUID, the real profile name as a literal component
 * and the player's registry access.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.client.imitator.ImitatorClientState;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spoofs the display name of any player with an active entry in
 * {@link ImitatorClientState}.
 */
@Mixin(Player.class)
public class ImitatorClientPlayerDisplayMixin {

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true, remap = false)
    private void trnightmare$spoofClientDisplayName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        ImitatorClientState.Entry entry = ImitatorClientState.get(self.getUUID());
        // Missing or inactive entries fall through to the normal display name.
        if (entry == null || !entry.active()) {
            return;
        }
        // The profile name is used instead of getName(), whose result
        // ImitatorClientPlayerNameMixin may already have replaced.
        cir.setReturnValue(ImitatorClientState.spoofedDisplay(
                self.getUUID(), Component.literal(self.getGameProfile().getName()),
                self.registryAccess()));
    }
}
