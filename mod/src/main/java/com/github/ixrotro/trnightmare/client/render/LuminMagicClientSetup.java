/*
 * Client-only mod-bus hooks. registerRenderers gives both Lumin projectile entity types the shared
 * LuminProjectileRenderer. addLayers walks every player skin renderer and attaches a
 * LuminMagicLayer where the renderer's model is a PlayerModel.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.LuminMagicLayer;
import com.github.ixrotro.trnightmare.registry.magic.LuminMagics;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Клиентский сетап для Lumin: renderer'ы снарядов и {@link LuminMagicLayer}
 * поверх рендереров игрока. Layer добавляется к каждому скину, полученному через
 * {@code event.getSkin(skin)}, если его модель — {@code PlayerModel}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LuminMagicClientSetup {

    /**
     * Only the static event handlers are used, so the class is never instantiated.
     */
    private LuminMagicClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // оба Lumin-снаряда (PhotonBolt, RadiantSpear) рисуются одним renderer'ом
        event.registerEntityRenderer((EntityType) LuminMagics.PHOTON_BOLT.get(), LuminProjectileRenderer::new);
        // The raw EntityType cast lets the generic constructor reference fit
        // registerEntityRenderer's type parameter for each projectile type.
        event.registerEntityRenderer((EntityType) LuminMagics.RADIANT_SPEAR_PROJECTILE.get(), LuminProjectileRenderer::new);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Each player skin model, for example wide and slim, has its own renderer, so each of them
        // gets its own layer instance.
        for (PlayerSkin.Model skin : event.getSkins()) {
            Object r = event.getSkin(skin);
            // This pattern check is what makes the unchecked cast below hold; renderers with any
            // other model are skipped without error.
            if (r instanceof LivingEntityRenderer<?, ?> renderer
                    && renderer.getModel() instanceof PlayerModel<?>) {
                @SuppressWarnings("unchecked")
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> r2 =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer;
                // LivingEntityRenderer draws its layers in list order, so this layer draws after
                // those already added.
                r2.addLayer(new LuminMagicLayer(r2));
            }
        }
    }
}
