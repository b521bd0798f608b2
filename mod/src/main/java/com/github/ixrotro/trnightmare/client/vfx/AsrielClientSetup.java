/*
 * Wires up the client side on the mod event bus in three separate handlers. One binds a renderer
 * factory to each of five entity types, using vanilla's no-op renderer for the fire rain. One adds
 * a wings layer to every player skin renderer whose model is a player model. One hands shader
 * registration to AsrielRenderTypes.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Client-side wiring for Asriel's renderers, layers and shaders
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AsrielClientSetup {

    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private AsrielClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is paired with a constructor reference, which the event calls with a
        // renderer context to build that type's renderer.
        event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_FIREBALL.get(), AsrielFireballRenderer::new);
        // The fire rain draws nothing itself, so use vanilla's no-op renderer
        event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_FIRE_RAIN.get(), NoopRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_STAR.get(), AsrielStarRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_LIGHTNING.get(), AsrielLightningRenderer::new);
        event.registerEntityRenderer(NightmareEntityTypes.ASRIEL_SMALL_STAR.get(), AsrielSmallStarRenderer::new);
    }

    /** Layer the Hyper Death wings over every player skin model. */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // The pattern test keeps only living renderers whose model is a PlayerModel, so other
            // skin renderers get no wings. The entity type argument in the cast below is not
            // checked, hence the suppressed warning.
            if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> r && r.getModel() instanceof PlayerModel) {
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> player =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) r;
                // The layer receives the player renderer itself as its parent.
                player.addLayer(new AsrielWingsLayer(player));
            }
        }
    }

    /** Register the shaders used by {@link AsrielRenderTypes}. */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        // The whole event is passed on, so AsrielRenderTypes registers its own shaders.
        AsrielRenderTypes.registerShaders(event);
    }
}
