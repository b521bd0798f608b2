package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.entity.VelgaiaRegistration;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client wiring for Velgaia: binds the entity and egg renderers and the item-icon extension for the egg. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VelgaiaClientSetup {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private VelgaiaClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(VelgaiaRegistration.VELGAIA.get(), VelgaiaRenderer::new);
        // The placed egg is drawn procedurally by its block entity renderer.
        event.registerBlockEntityRenderer(VelgaiaRegistration.VELGAIA_EGG_ENTITY.get(),
                VelgaiaEggRenderer::new);
    }

    /** Supplies {@link IClientItemExtensions#getCustomRenderer()} so the egg item draws its procedural icon. */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // Created on first request rather than at registration. Its constructor reads the
            // block entity dispatcher and entity models from Minecraft.getInstance(), and one
            // instance is then reused.
            private VelgaiaEggItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new VelgaiaEggItemRenderer();
                }
                return renderer;
            }
        }, VelgaiaRegistration.VELGAIA_EGG_ITEM.get());
    }
}
