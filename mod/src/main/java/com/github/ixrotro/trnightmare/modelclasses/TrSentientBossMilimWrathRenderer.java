/*
 * Draws the Milim wrath boss through GeckoLib with a TrSentientBossMilimWrathModel and a ground
 * shadow of radius 0.6 blocks under the entity.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrSentientBossMilimWrathRenderer extends GeoEntityRenderer<TrSentientBossMilimWrathEntity> {

	public TrSentientBossMilimWrathRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new TrSentientBossMilimWrathModel());
		this.shadowRadius = 0.6F;
	}
}
