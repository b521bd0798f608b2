/*
 * Runs after the ResetScrollItem reset methods return, so each cleanup follows the scroll's own
 * reset. A full reset clears Shub-Niggurath data, erases ego data and reports a character reset to
 * the soul capability. A skill reset erases only ego data. A race reset reports only a race reset
 * to the soul capability.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoData;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into {@link ResetScrollItem} to clear Shub-Niggurath, ego and soul data
 * after the matching resets.
 */
@Mixin(ResetScrollItem.class)
public class TensuraResetScrollSoulMixin {

    @Inject(method = "resetEverything", at = @At("RETURN"), remap = false)
    private static void trnightmare$afterResetEverything(ServerPlayer player, CallbackInfo ci) {
        // The order is Shub data first, then ego, then the soul capability.
        ShubNiggurathHelper.clearAll(player);
        EgoData.eraseAllFor(player);
        SoulCapabilityProvider.onCharacterReset(player);
    }

    @Inject(method = "resetSkill(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("RETURN"), remap = false)
    private static void trnightmare$afterResetSkill(ServerPlayer player, boolean coverEP, CallbackInfo ci) {
        // Ego data is erased whatever the coverEP flag is.
        EgoData.eraseAllFor(player);
    }

    @Inject(method = "resetRace", at = @At("RETURN"), remap = false)
    private static void trnightmare$afterResetRace(ServerPlayer player, CallbackInfo ci) {
        // Only the race-specific soul hook runs here, not the full character reset.
        SoulCapabilityProvider.onRaceReset(player);
    }
}
