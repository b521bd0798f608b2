/*
 * Renders the Michael boss with GeckoLib, drawing every asset path from MichaelModel.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MichaelRenderer extends GeoEntityRenderer<TrSentientBossMichaelManasEntity> {

    /**
     * Shadow radius 0.6 blocks.
     */
    public MichaelRenderer(EntityRendererProvider.Context ctx) {
        // Each renderer gets its own model instance, which only hands out shared constants.
        super(ctx, new MichaelModel());
        this.shadowRadius = 0.6F;
    }
}
