/*
 * Draws the banish projectile through GeckoLib with a new NihilisticBanishProjectileModel for each
 * renderer, and turns the ground shadow off with a zero shadow radius.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.BanishProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NihilisticBanishProjectileRenderer extends GeoEntityRenderer<BanishProjectile> {

	public NihilisticBanishProjectileRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new NihilisticBanishProjectileModel());
		this.shadowRadius = 0F;
	}
}
