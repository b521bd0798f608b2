/*
 * A static flag guards a one-time call into VampirismMinionLordInteractEvents, made from the head
 * of GearHandler.init.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.compat.vampirism.VampirismMinionLordInteractEvents;

import io.github.manasmods.tensura.handler.GearHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers minion–Vampirism interact events once, at the start of {@link GearHandler#init()},
 * before Tensura registers its own interact handlers.
 */
@Mixin(value = GearHandler.class, remap = false)
public class GearHandlerMixin {

    /**
     * The flag is static and never reset, so registration happens at most once per loaded class
     * even if init runs again.
     */
    @Unique
    private static boolean trnightmare$REGISTERED_MINION_INTERACT;

    @Inject(method = "init", at = @At("HEAD"), remap = false)
    private static void trnightmare$beforeGearHandlerInteractRegister(CallbackInfo ci) {
        if (trnightmare$REGISTERED_MINION_INTERACT) {
            return;
        }
        // The flag is set before registering. A re-entrant init call therefore returns early, and
        // a registration that throws is not retried.
        trnightmare$REGISTERED_MINION_INTERACT = true;
        VampirismMinionLordInteractEvents.registerArchitecturyInteractEarly();
    }
}
