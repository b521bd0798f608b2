/*
 * Draws the Masayuuki boss through GeckoLib using MasayuukiModel.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders {@link TrSentientBossMasayuukiEntity} using the GeckoLib model.
 */
public class MasayuukiRenderer extends GeoEntityRenderer<TrSentientBossMasayuukiEntity> {

    public MasayuukiRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MasayuukiModel());
        // This sets the shadow radius under the boss to 0.6 blocks.
        this.shadowRadius = 0.6f;
    }
}
