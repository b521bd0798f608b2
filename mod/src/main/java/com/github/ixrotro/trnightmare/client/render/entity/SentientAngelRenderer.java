/*
 * Renders angel entities on the wide-armed player model. The skin comes from whichever angel base
 * type the entity extends, and the Steve skin is used otherwise.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.angel.AbstractAngelLineEntity;
import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Angel-tree renderer: the wide player frame, with the texture taken from the angel entity via
 * {@link #getTextureLocation}.
 */
public class SentientAngelRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

	private static final ResourceLocation FALLBACK =
			ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

	public SentientAngelRenderer(EntityRendererProvider.Context context) {
		// The false flag selects the wide-armed (non-slim) player model.
		super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
	}

	@Override
	public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
		// The angel-line type is checked first, so an entity that is both types uses
		// sentientAngelTexture.
		if (entity instanceof AbstractAngelLineEntity angelLineEntity) return angelLineEntity.sentientAngelTexture();
		if (entity instanceof AbstractTrAngelEntity trAngelEntity) return trAngelEntity.angelTexture();
		return FALLBACK;
	}
}
