/*
 * Draws the Milim wrath boss through GeckoLib using the fixed-asset model, and sets a 0.6-block
 * shadow radius after construction.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrSentientBossMilimWrathRenderer extends GeoEntityRenderer<TrSentientBossMilimWrathEntity> {
    public TrSentientBossMilimWrathRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TrSentientBossMilimWrathModel());
        shadowRadius = 0.6f;
    }
}
