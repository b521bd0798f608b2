/*
 * Registers the client-only rendering for nation blocks and siege entities when NeoForge fires the
 * matching mod-bus events. It adds a model reload listener and renderers for block entities and
 * siege entities, and gives one shared item renderer to every nation and siege item plus the
 * engagement ring. Each handler is static and independent, so their relative order does not
 * matter.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.NationBlocks;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.stream.Stream;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client-side wiring for nation blocks and siege entities — block-entity and entity renderers,
 * the model reload listener, and the {@link BlockEntityWithoutLevelRenderer} for the held items. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NationBlockClientSetup {
    /**
     * Only static event handlers live here, so the class is never instantiated.
     */
    private NationBlockClientSetup() {}

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // NationBlockModels reloads together with client resources.
        event.registerReloadListener(new NationBlockModels());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The three block-entity types here (nation block, ward pylon, defense) all share
        // NationBlockRenderer.
        event.registerBlockEntityRenderer(NationBlocks.NATION_BLOCK_ENTITY.get(), NationBlockRenderer::new);
        event.registerBlockEntityRenderer(NationBlocks.WARD_PYLON_ENTITY.get(), NationBlockRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.BATTERING_RAM.get(), BatteringRamRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.TREBUCHET.get(), TrebuchetRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.TREBUCHET_SHOT.get(), TrebuchetShotRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.SIEGE_TOWER.get(), SiegeTowerRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.SAPPER_CHARGE.get(), SapperChargeRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.SIEGE_CIRCLE.get(), SiegeCircleRenderer::new);
        event.registerBlockEntityRenderer(NationBlocks.DEFENSE_ENTITY.get(), NationBlockRenderer::new);
        event.registerEntityRenderer(NationSiegeRegistry.DEFENSE_SHOT.get(), DefenseShotRenderer::new);
        // The seat is never drawn.
        event.registerEntityRenderer(NationSiegeRegistry.TURRET_SEAT.get(), NoopRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // A single extension instance covers every item in the array, which joins the nation block
        // items, the siege items and the engagement ring, so all of them share one renderer.
        event.registerItem(
                new IClientItemExtensions() {
                    private NationBlockItemRenderer renderer;

                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        // The renderer is built on the first request rather than at registration,
                        // then cached in the field and reused for every later call.
                        if (renderer == null) {
                            renderer = new NationBlockItemRenderer();
                        }
                        return renderer;
                    }
                },
                Stream.concat(Stream.concat(NationBlocks.items().stream(),
                                                 NationSiegeRegistry.items().stream()),
                              Stream.of(TRNightmareItems.ENGAGEMENT_RING.get()))
                        .toArray(Item[]::new));
    }
}
