/*
 * Renders player-shaped bosses with the wide-armed player model. Each boss supplies its own
 * texture when it is one of this mod's sentient bosses; any other player-like entity gets a fixed
 * vanilla player skin.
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
 * Draws player-like sentient bosses with the wide-armed player model; the slim twin is
 * {@link TrNightmareSlimSentientBossRenderer}.
 */
public final class TrNightmareSentientBossRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public TrNightmareSentientBossRenderer(EntityRendererProvider.Context context) {
        // The false argument picks the wide-armed model over the slim one, and 0.5 is the shadow
        // radius.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        // Only this mod's sentient bosses carry their own texture; every other PlayerLikeEntity
        // sent here falls through to FALLBACK.
        if (entity instanceof AbstractTrNightmareSentientBossEntity boss) return boss.sentientBossTexture();
        return FALLBACK;
    }
}
