/*
 * Renders a sentient boss with the vanilla player model, a 0.5 shadow and FreyBodyLayer on top.
 * The texture comes from the boss itself, and any other PlayerLikeEntity uses the fallback.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a sentient boss as a reskinned humanoid: the stock {@link PlayerModel},
 * textured via {@link AbstractTrNightmareSentientBossEntity#sentientBossTexture()}, with a
 * fallback texture for any other entity.
 */
public class FreyRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    private static final ResourceLocation FALLBACK = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/frey.png");

    public FreyRenderer(EntityRendererProvider.Context context) {
        // The false flag selects the wide-arm player model, not the slim one.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        addLayer(new FreyBodyLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        // The pattern match binds the boss, so its texture is taken without a separate cast.
        return entity instanceof AbstractTrNightmareSentientBossEntity boss
                ? boss.sentientBossTexture() : FALLBACK;
    }
}
