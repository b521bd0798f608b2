/*
 * Draws the Veldanava boss through GeckoLib with a TrSentientBossVeldanavaModel and a 0.6-block
 * ground shadow, the same radius the Milim wrath renderer uses.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrSentientBossVeldanavaRenderer extends GeoEntityRenderer<TrSentientBossVeldanavaEntity> {

	public TrSentientBossVeldanavaRenderer(EntityRendererProvider.Context context) {
		super(context, new TrSentientBossVeldanavaModel());
		this.shadowRadius = 0.6F;
	}
}
