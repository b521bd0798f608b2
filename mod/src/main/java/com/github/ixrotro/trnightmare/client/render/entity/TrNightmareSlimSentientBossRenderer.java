/*
 * Renders player-shaped sentient bosses with the slim-armed player model. Each entity's texture
 * comes from the boss class when the entity is one, and from the default wide player skin
 * otherwise.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TrNightmareSlimSentientBossRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public TrNightmareSlimSentientBossRenderer(EntityRendererProvider.Context context) {
        // The true flag selects slim arms to match the slim model layer, and 0.5 is the shadow
        // radius in blocks.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        if (entity instanceof AbstractTrNightmareSentientBossEntity boss) return boss.sentientBossTexture();
        // A PlayerLikeEntity that is not a sentient boss gets this fallback texture.
        return FALLBACK;
    }
}
