/*
 * Draws the projectile through GeckoLib with ForbiddenModel, casting no shadow and lit at full
 * block light whatever its surroundings.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.ForbiddenProjectile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ForbiddenRenderer extends GeoEntityRenderer<ForbiddenProjectile> {

    public ForbiddenRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new ForbiddenModel());
        // Both the field and the override return zero, so no shadow is drawn even if one of them
        // is changed.
        this.shadowRadius = 0.0f;
    }

    @Override
    protected float getShadowRadius(ForbiddenProjectile entity) {
        return 0.0f;
    }

    @Override
    protected int getBlockLightLevel(ForbiddenProjectile entity, BlockPos pPos) {
        // A block light of 15 is the highest level, so the projectile keeps the same brightness in
        // dark places.
        return 15;
    }
}
