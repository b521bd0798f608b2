/*
 * On every client tick while a mind projection is being controlled, this switches off the local
 * player's collision. A player who is neither creative nor spectator is also allowed to fly, and
 * is put into flight when airborne and not falling fast. The settings are reapplied on each tick
 * rather than set once.
 */
package com.github.ixrotro.trnightmare.client.mindprojection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class MindProjectionClientEvents {
    private MindProjectionClientEvents() {
    }

    /**
     * While controlling a projection, disables the local player's collision and lets a survival/adventure
     * player fly.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        if (!MindProjectionClientController.isControlling()) return;
        player.noPhysics = true;
        // Creative and spectator players already have their own flight handling, so they are left
        // alone.
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            // A vertical speed of -0.05 passes and flight starts. A speed of -0.5 fails, so a fast
            // fall continues.
            if (!player.onGround() && player.getDeltaMovement().y > -0.08) {
                // airborne and not falling fast — switch to flight
                player.getAbilities().flying = true;
            }
            player.onUpdateAbilities();
        }
    }
}
