/*
 * Draws the Gii Crimson boss through GeckoLib, using a GiiCrimsonModel for its geometry, texture
 * and animation files.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GiiCrimsonRenderer extends GeoEntityRenderer<TrSentientBossGiiCrimsonEntity> {

    /**
     * Shadow radius 0.6 blocks.
     */
    public GiiCrimsonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GiiCrimsonModel());
        // Assigned after super returns, so it replaces the inherited shadow size.
        this.shadowRadius = 0.6F;
    }
}
