/*
 * Renders the Masayuuki boss with GeckoLib, drawing every asset path from MasayuukiModel.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MasayuukiRenderer extends GeoEntityRenderer<TrSentientBossMasayuukiEntity> {

    /**
     * Shadow radius 0.6 blocks.
     */
    public MasayuukiRenderer(EntityRendererProvider.Context ctx) {
        // Each renderer gets its own model instance; the model keeps no state of its own.
        super(ctx, new MasayuukiModel());
        this.shadowRadius = 0.6F;
    }
}
