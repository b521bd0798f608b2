/*
 * Draws the Ice Mold Eagle as pure effects through VFXHelper.Firing.iceMoldEagle, posed from its
 * motion rather than from a model. The render method picks a heading, turns the camera into
 * coordinates relative to the interpolated entity position, and passes a copy of the current pose
 * matrix and the entity id to the helper. It then emits the collected layers into the buffer
 * source. A 0..1 factor that ramps over the bird's first four ticks is also handed to the helper.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.maker.IceEagleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Ice Mold Eagle.
 *
 * <p>Like {@link IceDragonRenderer}, everything visible is drawn by
 * {@link VFXHelper.Firing#iceMoldEagle}, oriented along the travel direction.
 * The shadow is off.</p>
 */
public class IceEagleRenderer extends EntityRenderer<IceEagleEntity> {

    public IceEagleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(IceEagleEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(IceEagleEntity entity, Frustum frustum,
                                double cx, double cy, double cz) {
        // The hitbox is widened by 2 blocks on each side, so parts drawn just outside it still
        // count as visible.
        return frustum.isVisible(entity.getBoundingBox().inflate(2.0));
    }

    @Override
    public void render(IceEagleEntity entity, float entityYaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Travel direction from the movement delta; a stopped bird falls back to its facing.
        Vec3 dir = entity.getDeltaMovement();
        // A squared speed below 1e-5, about 0.003 blocks per tick, counts as stopped, because a
        // near-zero vector gives no usable direction.
        if (dir.lengthSqr() < 1e-5) {
            dir = Vec3.directionFromRotation(entity.getViewXRot(pt), entity.getViewYRot(pt));
        }
        float age = entity.tickCount + pt;
        Vec3 cam = entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(pt));
        // The helper gets a copy, so anything it does to the matrix leaves the pose stack's own
        // entry untouched.
        Matrix4f mat = new Matrix4f(pose.last().pose());

        VFXHelper.Layers L = new VFXHelper.Layers();
        // The zero origin places the bird at its own render position; the ramp is 0.5 at age 2 and
        // 1 from age 4 on.
        VFXHelper.Firing.iceMoldEagle(L, mat, cam, Vec3.ZERO, dir, age,
                Mth.clamp(age / 4f, 0f, 1f), entity.getId());
        L.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, pt, pose, buffers, packedLight);
    }
}
