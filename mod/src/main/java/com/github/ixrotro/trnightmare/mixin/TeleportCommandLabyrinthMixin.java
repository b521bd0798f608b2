/*
 * Brackets every TeleportCommand.performTeleport call with LabyrinthRules.beginCommand at its head
 * and endCommand at its return. Both calls receive whether the command source has permission level
 * 2, so LabyrinthRules sees a matched begin and end around the teleport.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthRules;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.TeleportCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TeleportCommand.class, remap = false)
public abstract class TeleportCommandLabyrinthMixin {

    @Inject(method = "performTeleport", at = @At("HEAD"))
    private static void trnightmare$commandStart(
            CallbackInfo ci,
            @Local(argsOnly = true) CommandSourceStack source) {
        // Level 2 is the permission level checked here; the flag is computed from the same source
        // at both ends.
        LabyrinthRules.beginCommand(source.hasPermission(2));
    }

    @Inject(method = "performTeleport", at = @At("RETURN"))
    private static void trnightmare$commandEnd(
            CallbackInfo ci,
            @Local(argsOnly = true) CommandSourceStack source) {
        // Runs at the method's return points and mirrors the begin call.
        LabyrinthRules.endCommand(source.hasPermission(2));
    }
}
