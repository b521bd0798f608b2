/*
 * Registers renderers for two entity types on the client side of the mod event bus, when the
 * renderer registration event fires.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only renderer registration for the vine trap and the friendliness pellet. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class PlantClientEvents {
    private PlantClientEvents() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is paired with a constructor reference; the event builds the renderer
        // from its context later.
        event.registerEntityRenderer(NightmareEntityTypes.VINE_TRAP.get(), VineTrapRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.FRIENDLINESS_PELLET.get(), FriendlinessPelletRenderer::new);
    }
}
