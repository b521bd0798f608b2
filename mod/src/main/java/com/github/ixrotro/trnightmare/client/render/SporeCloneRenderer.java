/*
 * Renders a Spore Clone by handing its action, action age and bloom flag to Mycelor's static draw
 * method with the decoy flag set. Culling matches Mycelor's renderer: the entity's own distance
 * check, then a frustum test on a box padded by 4 blocks. The camera is passed relative to the
 * interpolated entity position, because draw builds all geometry around Vec3.ZERO.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.entity.netherboss.SporeCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Spore Clone renderer: the decoy reuses Mycelor's body pipeline in decoy mode.
 */
public class SporeCloneRenderer extends EntityRenderer<SporeCloneEntity> {

    public SporeCloneRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.0f;
    }

    @Override
    public boolean shouldRender(SporeCloneEntity entity,
                                Frustum frustum,
                                double camX, double camY, double camZ) {
        // The distance check runs first, so the frustum test is skipped for clones that are too
        // far away.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(4.0));
    }

    @Override
    public ResourceLocation getTextureLocation(SporeCloneEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SporeCloneEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // draw expects the camera relative to the entity, because it places the body at Vec3.ZERO.
        Vec3 camera = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // Same body as Mycelor, drawn as a decoy.
        SporekingMycelorRenderer.draw(entity, entity.action(), entity.actionAge(partialTick),
                entity.bloom(), true, partialTick, poseStack, buffer, camera, packedLight);
        // super.render runs after the body is emitted, so the base renderer's extras are still
        // drawn.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
