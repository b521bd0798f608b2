/*
 * Builds the GeckoLib entity renderer for Merlin from a new MerlinModel, with a 0.5-block shadow
 * and MerlinBustLayer drawn as an extra render layer.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.merlin.MerlinEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for Merlin: the GeckoLib model plus the bust render layer.
 */
public class MerlinRenderer extends GeoEntityRenderer<MerlinEntity>
{
    public MerlinRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx, new MerlinModel());
        this.shadowRadius = 0.5F;
        this.addRenderLayer(new MerlinBustLayer(this));
    }
}
