/*
 * Draws the ritual entity purely through VFXHelper. render takes the camera position relative to
 * the interpolated entity and passes the entity's offerings, kinds and interpolated age to
 * dragoWardenRitual, together with fixed timing values. It then emits the filled layer buffer
 * under the current pose. Culling uses a fixed margin rather than anything tied to ritual
 * progress.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenRitualEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the layered ritual effect anchored at the ritual entity.
 */
public class DragoWardenRitualRenderer extends EntityRenderer<DragoWardenRitualEntity> {

    public DragoWardenRitualRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(DragoWardenRitualEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // The box grows by 14 blocks on every side at all times, whatever the ritual's age or
        // offerings.
        return frustum.isVisible(entity.getBoundingBox().inflate(14.0));
    }

    @Override
    public ResourceLocation getTextureLocation(DragoWardenRitualEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DragoWardenRitualEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 pos = entity.getPosition(partialTicks);
        Camera camera = this.entityRenderDispatcher.camera;
        // Camera offset from the interpolated position, so the effect is built in entity-local
        // space, matching the pose origin used at emit.
        Vec3 eye = camera.getPosition().subtract(pos);
        VFXHelper.Layers out = new VFXHelper.Layers();
        // The entity id seeds the effect, giving the same seed every frame for a given ritual.
        VFXHelper.Firing.dragoWardenRitual(out, null, eye, Vec3.ZERO,
                entity.offerings(), entity.kinds(), entity.age(partialTicks),
                70.0F, 96.0F,
                130.0F, entity.getId());
        out.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
