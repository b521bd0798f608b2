/*
 * Draws the Veldanava boss with GeckoLib from a new model instance for each renderer, and replaces
 * the default shadow radius with 0.6 blocks.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TrSentientBossVeldanavaRenderer extends GeoEntityRenderer<TrSentientBossVeldanavaEntity> {
    public TrSentientBossVeldanavaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new TrSentientBossVeldanavaModel());
        this.shadowRadius = 0.6f;
    }
}
