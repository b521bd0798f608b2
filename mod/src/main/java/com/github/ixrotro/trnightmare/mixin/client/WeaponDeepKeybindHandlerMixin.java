/*
 * Intercepts the start of both the press and the release handlers of the weapon deep bar. When the
 * local player holds nothing that WeaponBarBindings resolves and does have deep storage, it calls
 * the matching TensuraKeybinds method with the same slot number and cancels the handler. In every
 * other case the handler runs as usual. Press and release each check the state at their own
 * moment, so a weapon picked up mid-hold sends the release to the bar handler instead.
 */
package com.github.ixrotro.trnightmare.mixin.client;

import com.github.ixrotro.trnightmare.util.UltimateDeepStorageHelper;

import dev.shadowako.nightmareutils.api.weapon.WeaponBarBindings;
import dev.shadowako.nightmareutils.client.weapon.WeaponDeepKeybindHandler;

import io.github.manasmods.tensura.client.TensuraKeybinds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Astral fallback: when no weapon is held, forward deep bar presses to Tensura's slot system.
@Mixin(value = WeaponDeepKeybindHandler.class, remap = false)
public class WeaponDeepKeybindHandlerMixin {

    /**
     * Each press and each release writes several info-level lines to this logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TRN_WpnDeepMixin");

    /**
     * require = 0 lets the mixin apply even if this target method is not found.
     */
    @Inject(method = "onPressed", at = @At("HEAD"), cancellable = true, require = 0)
    private static void trnightmare$astralFallbackPress(int barSlot, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) { LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): player null", barSlot); return; }

        boolean hasWeapon = WeaponBarBindings.resolve(player).any();
        boolean hasDeep = UltimateDeepStorageHelper.hasDeepStorage(player);
        LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): hasWeapon={}, hasDeep={}, MIXIN FIRED", barSlot, hasWeapon, hasDeep);

        if (hasWeapon) {
            LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): weapon held, letting NU handle", barSlot);
            return;
        }
        if (!hasDeep) {
            LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): no deep storage, returning", barSlot);
            return;
        }

        LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): calling TensuraKeybinds.onAbilityPressed({}) and cancelling NU", barSlot, barSlot);
        // Slot values of 3 or more pass through the deep-slot gate that
        // TensuraKeybindsDeepSlotsMixin injects at the head of onAbilityPressed.
        TensuraKeybinds.onAbilityPressed(barSlot);
        ci.cancel();
        LOGGER.info("[TRN_WpnDeepMixin] onPressed({}): cancelled NU handler", barSlot);
    }

    @Inject(method = "onReleased", at = @At("HEAD"), cancellable = true, require = 0)
    private static void trnightmare$astralFallbackRelease(int barSlot, long durationMs, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) { LOGGER.info("[TRN_WpnDeepMixin] onReleased({}): player null", barSlot); return; }

        boolean hasWeapon = WeaponBarBindings.resolve(player).any();
        boolean hasDeep = UltimateDeepStorageHelper.hasDeepStorage(player);
        LOGGER.info("[TRN_WpnDeepMixin] onReleased({}): hasWeapon={}, hasDeep={}, MIXIN FIRED", barSlot, hasWeapon, hasDeep);

        if (hasWeapon) return;
        if (!hasDeep) return;

        LOGGER.info("[TRN_WpnDeepMixin] onReleased({}): calling TensuraKeybinds.onAbilityReleased({}) and cancelling NU", barSlot, barSlot);
        // Forwarded so that Tensura receives the release matching the forwarded press; durationMs
        // is not passed on.
        TensuraKeybinds.onAbilityReleased(barSlot);
        ci.cancel();
    }
}
