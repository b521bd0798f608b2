/*
 * Draws the Herritt arrow as a single effect with no model. Each frame it rebuilds a direction
 * vector from interpolated yaw and pitch, then passes that direction, the arrow's speed per tick,
 * its age and its id to VFXHelper.Firing.herrittArrow. The filled layers are emitted in the
 * current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.invasion.HerrittArrowEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Herritt's arrow renderer. The arrow has no body model; everything visible is the
 * shared {@link VFXHelper.Firing#herrittArrow herrittArrow} effect.
 */
public class HerrittArrowRenderer extends EntityRenderer<HerrittArrowEntity> {

    public HerrittArrowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(HerrittArrowEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only the frustum is tested here, with no distance check, against a box grown by 2.5
        // blocks so that effects drawn past the small hitbox are not culled.
        return frustum.isVisible(entity.getBoundingBox().inflate(2.5D));
    }

    @Override
    public ResourceLocation getTextureLocation(HerrittArrowEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(HerrittArrowEntity entity, float entityYaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int packedLight) {
        float yaw = Mth.lerp(partial, entity.yRotO, entity.getYRot()) * Mth.DEG_TO_RAD;
        float pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot()) * Mth.DEG_TO_RAD;
        // This builds a unit vector from yaw and pitch in radians. At yaw 0 and pitch 0 it points
        // along +Z, and at a pitch of 90 degrees it points straight up.
        Vec3 dir = new Vec3(
                Mth.sin(yaw) * Mth.cos(pitch),
                Mth.sin(pitch),
                Mth.cos(yaw) * Mth.cos(pitch));
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.herrittArrow(layers, null, cam, Vec3.ZERO, dir,
                entity.getDeltaMovement().length(), entity.tickCount + partial, entity.getId());
        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partial, pose, buffers, packedLight);
    }
}
