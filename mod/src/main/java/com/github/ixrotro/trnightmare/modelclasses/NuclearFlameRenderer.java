/*
 * Draws the nuclear flame projectile with NuclearFlameModel, with no shadow, full block light, and
 * a size that grows with the projectile's charge.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.NuclearFlameProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NuclearFlameRenderer extends GeoEntityRenderer<NuclearFlameProjectile> {

    public NuclearFlameRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new NuclearFlameModel());
        this.shadowRadius = 0F;
    }

    /**
     * Returns zero whatever the shadowRadius field holds, so the shadow stays off even if that
     * field is changed later.
     */
    @Override
    protected float getShadowRadius(NuclearFlameProjectile entity) {
        return 0F;
    }

    /**
     * Reports block light 15, the maximum, at every position, so the flame looks lit even in dark
     * places.
     */
    @Override
    protected int getBlockLightLevel(NuclearFlameProjectile entity, BlockPos pos) {
        return 15;
    }

    @Override
    public void preRender(PoseStack poseStack, NuclearFlameProjectile animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        // A charge below 1 counts as 1, so the scale never drops under 1.0.
        int charge = Math.max(1, animatable.getCharge());
        // Each charge point past the first adds 22% to the size: charge 1 gives 1.0, charge 3
        // gives 1.44 and charge 5 gives 1.88. Scaling before super.preRender means the whole model
        // is drawn at that size.
        float scale = 1.0F + (charge - 1) * 0.22F;
        poseStack.scale(scale, scale, scale);
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }
}
