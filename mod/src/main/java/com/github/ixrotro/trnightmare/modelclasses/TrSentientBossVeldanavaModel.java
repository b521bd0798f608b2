/*
 * Points GeckoLib at the geometry, texture and animation for the Veldanava boss, using fixed paths
 * under trnightmare and leaving the render type to GeoModel's default.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrSentientBossVeldanavaModel extends GeoModel<TrSentientBossVeldanavaEntity> {

	@Override
	public ResourceLocation getModelResource(TrSentientBossVeldanavaEntity animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/veldanava.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(TrSentientBossVeldanavaEntity animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/veldanava.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TrSentientBossVeldanavaEntity animatable) {
		// The pieces join into "veldanava.animation.json", which, unlike the Milim model's
		// animation name, has no "geo." segment.
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/veldanava." + "animation.json");
	}
}
