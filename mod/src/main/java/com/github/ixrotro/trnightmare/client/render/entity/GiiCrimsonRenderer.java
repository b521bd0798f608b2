/*
 * Renders the Gii Crimson boss through GeckoLib, takes its assets from GiiCrimsonModel and casts a
 * ground shadow of radius 0.6 blocks.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GiiCrimsonRenderer extends GeoEntityRenderer<TrSentientBossGiiCrimsonEntity> {
    public GiiCrimsonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GiiCrimsonModel());
        this.shadowRadius = 0.6f;
    }
}
