/*
 * Draws a thrown nail only as VFX layers, not as a model, oriented by its current velocity. Spin
 * shots are passed as hollow at size 0.7, other shots at 0.36, and the wormhole flag goes straight
 * through. A nail whose velocity is close to zero draws nothing that frame.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.tusk.TuskNailEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a thrown nail along its motion direction; spin shots are drawn larger.
 * Nothing is drawn while the nail is not moving.
 */
public class TuskNailRenderer extends EntityRenderer<TuskNailEntity> {

    public TuskNailRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(TuskNailEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // The culling box is widened by 1.5 blocks so the effect is not cut off at the edges of
        // the view.
        return camera.isVisible(entity.getBoundingBox().inflate(1.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(TuskNailEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(TuskNailEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Vec3 v = entity.getDeltaMovement();
        // Below a speed of 0.001 blocks per tick there is no usable direction, so the method
        // returns before building any layers and also skips super.render.
        if (v.lengthSqr() < 1.0E-6D) return;
        float age = entity.tickCount + partialTick;
        Vec3 camOffset = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean hollow = entity.spinShot();
        // Unlike the trebuchet shot, no matrix is passed here, only the camera offset and an
        // origin at the entity.
        VFXHelper.Firing.tuskNail(layers, null, camOffset, Vec3.ZERO,
                v, age, hollow ? 0.7F : 0.36F, hollow, entity.wormhole(), 1.0F);
        // The effect is emitted through the current pose matrix.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
