/*
 * Binds client-side renderers for the golemancy content during mod loading, only on the client
 * distribution. The annotation makes the mod event bus call the two static handlers: one maps each
 * registered entity type to a renderer factory, the other attaches a custom item renderer to the
 * items that GolemancyRegistry.items() returns. Each handler calls get() on registry entries, so
 * those entries must already be registered when the events fire.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client wiring for golemancy: entity renderers and the item renderer. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GolemancyClientSetup {
    /**
     * Holds only static event handlers; never instantiated.
     */
    private GolemancyClientSetup() {}

    /**
     * Registers factories, not renderers. Each lambda or constructor reference runs later with a
     * renderer context, so no renderer object is built here. The raw EntityType cast removes the
     * generic entity type, so the factory's type is not checked against it.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every construct breed shares GolemRenderer; only the Layout passed in differs.
        event.registerEntityRenderer((EntityType) GolemancyRegistry.STONE_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.STONE));
        event.registerEntityRenderer((EntityType) GolemancyRegistry.MAGISTEEL_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.MAGISTEEL));
        event.registerEntityRenderer((EntityType) GolemancyRegistry.CRYSTAL_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.CRYSTAL));
        event.registerEntityRenderer((EntityType) GolemancyRegistry.SIEGE_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.SIEGE));
        event.registerEntityRenderer((EntityType) GolemancyRegistry.SENTINEL_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.SENTINEL));
        event.registerEntityRenderer((EntityType) GolemancyRegistry.EARTH_GOLEM.get(),
                ctx -> new GolemRenderer(ctx, GolemRenderer.EARTH));
        // The shard is not a construct breed, so it uses its own renderer class built from the
        // context alone, with no Layout.
        event.registerEntityRenderer((EntityType) GolemancyRegistry.GOLEM_SHARD.get(), GolemShardRenderer::new);
        // All four doll types share one renderer class, each with its own instance.
        event.registerEntityRenderer((EntityType) GolemancyRegistry.ARCH_DOLL.get(), DollRenderer::new);
        event.registerEntityRenderer((EntityType) GolemancyRegistry.BATTLE_DOLL.get(), DollRenderer::new);
        event.registerEntityRenderer((EntityType) GolemancyRegistry.CASTER_DOLL.get(), DollRenderer::new);
        event.registerEntityRenderer((EntityType) GolemancyRegistry.SERVANT_DOLL.get(), DollRenderer::new);
        // The frame and the bolt each have their own renderer class rather than sharing
        // DollRenderer.
        event.registerEntityRenderer((EntityType) GolemancyRegistry.DOLL_FRAME.get(), DollFrameRenderer::new);
        event.registerEntityRenderer((EntityType) GolemancyRegistry.DOLL_BOLT.get(), DollBoltRenderer::new);
    }

    /**
     * A single anonymous extension object is passed with the whole item array, so one registration
     * covers every listed item.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // One shared, lazily created item renderer for every golemancy item.
        event.registerItem(new IClientItemExtensions() {
            // Belongs to the one registered extension instance, so every listed item gets the same
            // renderer once it exists.
            private GolemancyItemRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on the first request rather than at registration, then reused for every
                // later call.
                if (renderer == null) renderer = new GolemancyItemRenderer();
                return renderer;
            }
        }, GolemancyRegistry.items().toArray(Item[]::new));
    }
}
