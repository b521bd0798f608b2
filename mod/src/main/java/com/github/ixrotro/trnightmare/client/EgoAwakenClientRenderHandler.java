/*
 * Hides the local player's own model while the camera entity is a CloneEntity other than that
 * player, by cancelling the player render event.
 */
package com.github.ixrotro.trnightmare.client;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class EgoAwakenClientRenderHandler {
    private EgoAwakenClientRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        // Other players always render normally; only the local player's render can be cancelled.
        if (local == null || event.getEntity() != local) return;
        if (isCameraUsingClone(mc, local)) {
            event.setCanceled(true);
        }
    }

    private static boolean isCameraUsingClone(Minecraft mc, LocalPlayer local) {
        var camera = mc.getCameraEntity();
        // A null camera counts as not using a clone.
        return camera != null && camera != local && camera instanceof CloneEntity;
    }
}
