/*
 * Draws a gravity well's field with VFXHelper.Firing.gravityWell, placed relative to the entity
 * with the camera as an offset. shouldRender culls by the entity's own distance check and by
 * bounds widened to the field radius, so the field shows while only its edge is on screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.voidserpent.GravityWellEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Draws {@link GravityWellEntity}'s field through {@link VFXHelper.Firing#gravityWell}.
 */
public class GravityWellRenderer extends EntityRenderer<GravityWellEntity> {

    public GravityWellRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No shadow is drawn under the field.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(GravityWellEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Cull by the entity's distance check, then by its bounds widened to the field radius.
        return entity.shouldRender(camX, camY, camZ)
                && frustum.isVisible(entity.getBoundingBox().inflate(entity.radius() + 2.0));
    }

    @Override
    public ResourceLocation getTextureLocation(GravityWellEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(GravityWellEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Camera position relative to the interpolated entity, which is the frame the effect is
        // built in.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        VFXHelper.Layers v = new VFXHelper.Layers();
        float age = entity.age(partialTick);
        // The field is centred 1.2 blocks above the entity origin and driven by its interpolated
        // age, lifetime and radius.
        VFXHelper.Firing.gravityWell(v, null, cam, new Vec3(0, 1.2, 0), 1.2, age, 10f, entity.life(), entity.radius(),
                entity.getId());

        // Emits the collected layers with the pose matrix before the base render runs.
        v.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
