/*
 * Points GeckoLib at the geometry, texture and animation for the Milim wrath boss, using fixed
 * paths under trnightmare and leaving the render type to GeoModel's default.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrSentientBossMilimWrathModel extends GeoModel<TrSentientBossMilimWrathEntity> {

	@Override
	public ResourceLocation getModelResource(TrSentientBossMilimWrathEntity animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/milim_nava.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(TrSentientBossMilimWrathEntity animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/milim_nava_new.png");
	}

	@Override
	public ResourceLocation getAnimationResource(TrSentientBossMilimWrathEntity animatable) {
		// The two string pieces join into "milim_nava.geo.animation.json", so the animation file
		// must carry that full name.
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/milim_nava." + "geo.animation.json");
	}
}
