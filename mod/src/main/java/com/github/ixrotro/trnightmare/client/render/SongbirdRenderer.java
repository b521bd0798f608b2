/*
 * Draws the Songbird each frame as VFX layers rather than as a textured model. SongbirdEntity.pose
 * turns the interpolated age, call, hurt, death and kind values into flap, beat, call, hurt, alpha
 * and bob. The renderer then derives the facing vector, a camera vector relative to the entity,
 * and a light factor. These go to VFXHelper.Firing.songbird, and the resulting layers are emitted
 * with the current pose matrix.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.persephone.SongbirdEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Songbird renderer: samples the entity's pose and emits it as
 * {@link VFXHelper.Layers} through the shared pipeline.
 */
public class SongbirdRenderer extends EntityRenderer<SongbirdEntity> {

    public SongbirdRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15f;
    }

    @Override
    public boolean shouldRender(SongbirdEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity must be inside the frustum with one block of padding and closer than 64
        // blocks, since 4096 is 64 squared.
        return frustum.isVisible(entity.getBoundingBox().inflate(1.0))
                && entity.distanceToSqr(camX, camY, camZ) < 4096.0;
    }

    @Override
    public ResourceLocation getTextureLocation(SongbirdEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SongbirdEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float age = entity.tickCount + partialTick;
        // The partial tick is added to deathTime only once the bird is dying, so a living bird
        // passes exactly 0.
        SongbirdEntity.Pose p = SongbirdEntity.pose(age, entity.callAge(partialTick),
                entity.hurtTime, entity.deathTime + (entity.deathTime > 0 ? partialTick : 0f),
                entity.kind());

        // The interpolated body yaw is converted to radians for the sine and cosine below.
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * ((float) Math.PI / 180f);
        // Yaw 0 faces +Z and yaw 90° faces -X, matching the game's yaw convention.
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));
        // The brighter of the block and sky levels is mapped from 0–15 to 0–1 and floored at 0.4.
        // For example, level 3 gives 0.2, which is raised to 0.4, and level 15 gives 1.
        float light = Math.max(0.4f, Math.max(
                LightTexture.block(packedLight),
                LightTexture.sky(packedLight)) / 15f);

        // The whole bird is lifted by 0.04 per unit of bob, while the camera vector stays relative
        // to the unbobbed entity position.
        Vec3 origin = new Vec3(0.0, 0.04 * p.bob(), 0.0);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.songbird(layers, null, camera, origin, forward, age,
                entity.getBbHeight(), entity.kind(), p.flap(), p.beat(),
                p.call(), p.hurt(), p.alpha(), light);
        layers.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
