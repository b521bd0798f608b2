/*
 * Registers a client-only item extension for the Corrupted Grail during mod-bus setup, so the game
 * draws that item with a custom renderer. One renderer instance is kept inside the anonymous
 * extension and handed back on every request.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.NightmareTools;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only draco registrations: the Corrupted Grail's item renderer.
 *
 * <p>The renderer is created lazily on the first call to {@code getCustomRenderer},
 * not when the extension is registered.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DracoClientSetup {

    /**
     * Private constructor: the class holds only the static event handler the bus calls.
     */
    private DracoClientSetup() {
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The grail item is resolved from its registry holder at event time and bound to this
        // extension.
        event.registerItem(new IClientItemExtensions() {
            // Stays null until the first getCustomRenderer call, then holds the one shared
            // renderer.
            private CorruptedGrailRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new CorruptedGrailRenderer();
                }
                // Later calls reuse the stored renderer instead of constructing a new one.
                return this.renderer;
            }
        }, NightmareTools.CORRUPTED_GRAIL.get());
    }
}
