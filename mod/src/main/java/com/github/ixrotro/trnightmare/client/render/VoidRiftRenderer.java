/*
 * Renders a rift entity by filling a new VFXHelper.Layers each frame from
 * VFXHelper.Firing.voidRift, in coordinates relative to the interpolated entity position, then
 * emitting it with the pose's current matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidRiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Draws a {@link VoidRiftEntity} as a portal through the shared VFX framework, driven by the
 *  entity's age and openness. */
public class VoidRiftRenderer extends EntityRenderer<VoidRiftEntity> {

    public VoidRiftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius turns off the vanilla ground shadow.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(VoidRiftEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Per-client distance cutoff first, then a frustum test on the bounding box grown by 3
        // blocks on each side.
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox().inflate(3.0));
    }

    @Override
    public ResourceLocation getTextureLocation(VoidRiftEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VoidRiftEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        Vec3 pos = entity.getPosition(partialTick);
        // Camera offset in the same entity-relative frame as the effect origin Vec3.ZERO, matching
        // the pose stack's translation to the entity.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);

        float t = entity.age(partialTick);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The entity id as seed keeps randomised detail stable between frames.
        VFXHelper.Firing.voidRift(layers, null, cam, Vec3.ZERO, t, entity.openness(partialTick), entity.radius(), entity.getId());
        // Emit only after all composites have filled the layers.
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
