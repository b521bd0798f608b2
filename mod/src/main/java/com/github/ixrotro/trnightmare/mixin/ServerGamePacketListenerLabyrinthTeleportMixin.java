/*
 * Turns each server-side player teleport into absolute coordinates and asks LabyrinthRules whether
 * to intercept it; if it does, the teleport is cancelled before the packet listener moves the
 * player.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthRules;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Labyrinth: HEAD-cancels server teleports of a player whose absolute destination is intercepted
 * by {@code LabyrinthRules}.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ServerGamePacketListenerLabyrinthTeleportMixin {

    @Shadow
    public ServerPlayer player;

    @Inject(
            method = "teleport(DDDFFLjava/util/Set;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void trnightmare$labyrinthTeleport(
            double x, double y, double z, float yaw, float pitch,
            Set<RelativeMovement> relative, CallbackInfo ci) {
        ServerPlayer target = this.player;
        // A listener that has no player yet is left to the original method.
        if (target == null) return;

        // Relative axes are offsets from the player's current position, so they are added to it;
        // for example, with X relative, current x 100 and argument 5, the checked x is 105. Yaw
        // and pitch are passed on as given, even when they are relative.
        double tx = relative.contains(RelativeMovement.X) ? target.getX() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? target.getY() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? target.getZ() + z : z;

        if (LabyrinthRules.interceptTeleport(target, tx, ty, tz, yaw, pitch)) {
            ci.cancel();
        }
    }
}
