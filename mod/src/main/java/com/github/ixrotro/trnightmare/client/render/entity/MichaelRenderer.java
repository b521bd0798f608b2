/*
 * Builds the GeckoLib entity renderer for the Michael boss from a new MichaelModel, with a
 * 0.6-block shadow and no extra layers.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MichaelRenderer extends GeoEntityRenderer<TrSentientBossMichaelManasEntity>
{
    public MichaelRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx, new MichaelModel());
        this.shadowRadius = 0.6F;
    }
}
