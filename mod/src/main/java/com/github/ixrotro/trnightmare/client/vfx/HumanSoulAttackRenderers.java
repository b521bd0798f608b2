/*
 * Binds the patience blast and bravery fist entity types to their renderers on the mod event bus,
 * on the client only. Each renderer is made through its constructor reference, which receives the
 * provider context.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HumanSoulAttackRenderers {
    private HumanSoulAttackRenderers() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(NightmareEntityTypes.PATIENCE_BLAST.get(),
                PatienceBlastRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.BRAVERY_FIST.get(),
                BraveryFistRenderer::new);
    }
}
