/*
 * Supplies GeckoLib with the geometry, texture and animation files for the banish projectile. All
 * three are fixed paths under the trnightmare namespace that ignore the entity passed in, and
 * NihilisticBanishProjectileRenderer builds one of these models for drawing.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NihilisticBanishProjectileModel extends GeoModel<BanishProjectile> {

	@Override
	public ResourceLocation getModelResource(BanishProjectile animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/nihilisticbanish.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(BanishProjectile animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/nihilisticbanish.png");
	}

	@Override
	public ResourceLocation getAnimationResource(BanishProjectile animatable) {
		return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/nihilisticbanish.animation.json");
	}

	/**
	 * Uses the translucent entity layer so that partly transparent texels in the texture blend
	 * with whatever lies behind them.
	 */
	@Override
	public RenderType getRenderType(BanishProjectile animatable, ResourceLocation texture) {
		return RenderType.entityTranslucent(texture);
	}
}
