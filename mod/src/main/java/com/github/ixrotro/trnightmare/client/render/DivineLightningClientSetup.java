/*
 * Attaches a DivineLightningLayer to each player skin renderer whose model is a PlayerModel, and
 * registers client item extensions so the BAAL_SWORD item draws through a BaalSwordRenderer. Both
 * are static handlers on the mod event bus. Each runs when NeoForge fires its event, and the two
 * share no state.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.DivineLightningLayer;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Dist.CLIENT means these handlers are registered only on the physical client, where the renderer
 * classes they use exist.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DivineLightningClientSetup {

    private DivineLightningClientSetup() {}

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin model gets its own layer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            // A null result fails the instanceof test below, so that skin is skipped too.
            EntityRenderer<?> raw = event.getSkin(skin);
            // Skips any skin renderer that is not a living renderer with a PlayerModel; the
            // unchecked cast below rests on this check.
            if (raw instanceof LivingEntityRenderer<?, ?> living && living.getModel() instanceof PlayerModel<?>) {
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) living;
                // Appended after the renderer's existing layers, so it draws after them in each
                // frame.
                renderer.addLayer(new DivineLightningLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The renderer is built on the first request and reused for every later call.
        event.registerItem(new IClientItemExtensions() {
            // This one field on the single anonymous instance is shared by every getCustomRenderer
            // call for the item. It stays null until the first call.
            private BaalSwordRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new BaalSwordRenderer();
                }
                return renderer;
            }
        }, (Item) NightmareTools.BAAL_SWORD.get());
    }
}
