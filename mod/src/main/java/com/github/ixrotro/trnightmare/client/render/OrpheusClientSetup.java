/*
 * Registers HowlingNoteRenderer for the HOWLING_NOTE entity type during client-side renderer
 * registration on the mod event bus.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.entity.OrpheusRegistration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the client renderer for HOWLING_NOTE. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OrpheusClientSetup {

    /**
     * Only holds the static event handler, so it is never instantiated.
     */
    private OrpheusClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(OrpheusRegistration.HOWLING_NOTE.get(), HowlingNoteRenderer::new);
    }
}
