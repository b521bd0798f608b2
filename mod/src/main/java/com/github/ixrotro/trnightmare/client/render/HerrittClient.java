/*
 * Registers client-side rendering on the mod event bus. The Herritt arrow entity gets
 * HerrittArrowRenderer, and the Herritt item gets client extensions whose custom renderer is a
 * HerrittItemRenderer. NeoForge calls both static handlers while the client sets up.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.entity.InvasionRegistration;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side renderer registration for the Herritt entities and the Herritt bow.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class HerrittClient {

    /**
     * This class only holds static handlers, so it is never instantiated.
     */
    private HerrittClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(InvasionRegistration.HERRITT_ARROW.get(), HerrittArrowRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The bow's renderer is built on first request and then reused.
        event.registerItem(new IClientItemExtensions() {
            private HerrittItemRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new HerrittItemRenderer();
                return renderer;
            }
        }, NightmareTools.HERRITT.get());
    }
}
