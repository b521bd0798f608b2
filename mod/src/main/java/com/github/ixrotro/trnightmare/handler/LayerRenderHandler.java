/*
 * On the client, adds two extra layers to every player skin renderer when entity renderers are
 * built: the arm layer and an end-portal overlay masked with the ALIENX texture.
 */
package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.client.handler.EndPortalAvatarClient;
import com.github.ixrotro.trnightmare.client.layers.ArmLayerRender;
import com.github.ixrotro.trnightmare.renders.EndPortalMaskedOverlayLayer;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class LayerRenderHandler {
    @SubscribeEvent
    public static void addNRenderLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skinType : event.getSkins()) {
            // Skins with no renderer are skipped; the cast expects each skin renderer to be a
            // LivingEntityRenderer.
            LivingEntityRenderer renderer = (LivingEntityRenderer) event.getSkin(skinType);
            if (renderer != null) {
                renderer.addLayer(new ArmLayerRender(renderer));
                renderer.addLayer(new EndPortalMaskedOverlayLayer<>(renderer, EndPortalAvatarClient.ALIENX_TEXTURE));
            }
        }
    }
}
