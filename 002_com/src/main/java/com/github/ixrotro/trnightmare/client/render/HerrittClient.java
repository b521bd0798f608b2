package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.entity.InvasionRegistration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side renderer registration for the Herritt entities.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HerrittClient {

    /**
     * Only a static event handler; never instantiated.
     */
    private HerrittClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The arrow is the only type this handler binds.
        event.registerEntityRenderer(InvasionRegistration.HERRITT_ARROW.get(), HerrittArrowRenderer::new);
    }
}
