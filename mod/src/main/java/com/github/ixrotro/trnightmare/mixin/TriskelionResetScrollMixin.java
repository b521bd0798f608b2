/*
 * Brackets ResetScrollItem's resetEverything and resetRace with begin and end calls into
 * TriskelionRebirth, one injected at the method head and one at its return. It also reports a
 * reincarnation at the head of resetRaceFailsafe. The begin call runs before the reset body. The
 * end call runs only on a normal return, so a reset that throws skips it.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.skill.unique.triskelion.TriskelionRebirth;

import io.github.manasmods.tensura.item.misc.ResetScrollItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies Triskelion around the {@link ResetScrollItem} reset paths: {@code resetEverything} and
 * {@code resetRace} are wrapped at head and return, and {@code resetRaceFailsafe} reports the
 * reincarnation.
 */
@Mixin(ResetScrollItem.class)
public class TriskelionResetScrollMixin {

    @Inject(method = "resetEverything", at = @At("HEAD"), remap = false)
    private static void trnightmare$triskelionBeforeResetEverything(ServerPlayer player, CallbackInfo ci) {
        TriskelionRebirth.beginReset(player);
    }

    /**
     * A RETURN injection runs before each return in resetEverything, so endReset sees the player
     * after the reset.
     */
    @Inject(method = "resetEverything", at = @At("RETURN"), remap = false)
    private static void trnightmare$triskelionAfterResetEverything(ServerPlayer player, CallbackInfo ci) {
        TriskelionRebirth.endReset(player);
    }

    @Inject(method = "resetRace", at = @At("HEAD"), remap = false)
    private static void trnightmare$triskelionBeforeResetRace(ServerPlayer player, CallbackInfo ci) {
        TriskelionRebirth.beginRaceReset(player);
    }

    @Inject(method = "resetRace", at = @At("RETURN"), remap = false)
    private static void trnightmare$triskelionAfterResetRace(ServerPlayer player, CallbackInfo ci) {
        TriskelionRebirth.endRaceReset(player);
    }

    @Inject(method = "resetRaceFailsafe", at = @At("HEAD"), remap = false)
    private static void trnightmare$triskelionOnReincarnation(Player player, CallbackInfo ci) {
        // This runs before resetRaceFailsafe's own body, and unlike the two reset pairs it has no
        // matching after hook.
        TriskelionRebirth.onReincarnated(player);
    }
}
