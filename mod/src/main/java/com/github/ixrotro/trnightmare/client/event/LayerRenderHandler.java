/*
 * Adds an ArmLayerRender to the renderer of every player skin model offered by the add-layers
 * event, skipping any skin model whose renderer is missing, so each player model variant carries
 * the layer.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.layers.ArmLayerRender;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class LayerRenderHandler {

    @SubscribeEvent
    public static void addNRenderLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skinType : event.getSkins()) {
            LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer) event.getSkin(skinType);
            if (renderer != null) {
                renderer.addLayer(new ArmLayerRender<>(renderer));
            }
        }
    }

}
