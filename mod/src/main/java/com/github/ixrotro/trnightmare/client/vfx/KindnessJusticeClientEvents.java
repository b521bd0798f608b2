/*
 * Registers, on the client side of the mod event bus, the renderers for two entity types and a
 * model property for the Justice Revolver. Renderers are wired when the renderer registration
 * event fires. The property is registered during client setup through enqueueWork, which defers it
 * to the main thread.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only registration: entity renderers for the Kindness shield and the
 * Justice beam, plus the Justice Revolver's "sliding" item property — 1 while
 * the holder is using that stack, 0 otherwise.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class KindnessJusticeClientEvents {
    /**
     * Id of the item property; the revolver's model overrides can select on this key.
     */
    private static final ResourceLocation SLIDING = ResourceLocation.fromNamespaceAndPath("trnightmare", "sliding");

    private KindnessJusticeClientEvents() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(NightmareEntityTypes.KINDNESS_SHIELD.get(), KindnessShieldRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.JUSTICE_BEAM.get(), JusticeBeamRenderer::new);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ItemProperties.register(NightmareTools.JUSTICE_REVOLVER.get(), SLIDING,
                (stack, level, entity, seed) -> {
                    // Only the exact stack being used counts, so another stack held while using
                    // something else reads 0, and so does a null entity.
                    boolean sliding = entity != null && entity.isUsingItem() && entity.getUseItem() == stack;
                    return sliding ? 1f : 0f;
                }));
    }
}
