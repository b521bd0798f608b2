/*
 * Each client tick, after the tick is processed, puts the local player into flight with collision
 * disabled while shouldBeNoClip is true and a player exists.
 */
package com.github.ixrotro.trnightmare.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class ClientEvents {
    public static boolean shouldBeNoClip = false;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (shouldBeNoClip && Minecraft.getInstance().player != null) {
            LocalPlayer player = Minecraft.getInstance().player;
            player.noPhysics = true;
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            // The values are reapplied on every tick, so anything that resets them in between is
            // overridden. Clearing the flag only stops this; the values last set stay in place.
            player.onUpdateAbilities();
        }
    }
}
