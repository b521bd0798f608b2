/*
 * Registers one SongbirdRenderer factory for three entity types from PersephoneRegistration on the
 * client mod bus. The renderer class is shared, and each type is registered with its own call.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.entity.PersephoneRegistration;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Registers the shared songbird renderer for Bessie, Drummie and Paddie. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PersephoneClientSetup {

    private PersephoneClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A new songbird type needs its own line here; otherwise it gets no renderer.
        event.registerEntityRenderer(PersephoneRegistration.BESSIE.get(), SongbirdRenderer::new);
        event.registerEntityRenderer(PersephoneRegistration.DRUMMIE.get(), SongbirdRenderer::new);
        event.registerEntityRenderer(PersephoneRegistration.PADDIE.get(), SongbirdRenderer::new);
    }
}
