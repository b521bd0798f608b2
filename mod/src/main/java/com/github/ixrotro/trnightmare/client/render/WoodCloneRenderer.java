/*
 * Draws a wood clone entirely from procedural geometry instead of a textured model. `render`
 * interpolates body and head rotation, pitch, walk animation and attack swing for the partial
 * tick, converts the angles to radians, and passes them with the camera offset to the
 * wooden-humanoid builder. The resulting layers are emitted before the base entity renderer runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.wood.WoodCloneEntity;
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
 * Renderer for wood clones: a procedural wooden humanoid drawn through {@link VFXHelper.Firing},
 * following the clone's body and head rotation, walk animation and attack swing.
 */
public class WoodCloneRenderer extends EntityRenderer<WoodCloneEntity> {

    public WoodCloneRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Fixed shadow radius for the clone's size.
        this.shadowRadius = 0.45f;
    }

    @Override
    public ResourceLocation getTextureLocation(WoodCloneEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS; // not used by the procedural body
    }

    @Override
    public boolean shouldRender(WoodCloneEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Only a frustum test is made, with the hitbox grown by 1.5 blocks so swinging limbs
        // outside the box are not culled.
        return frustum.isVisible(entity.getBoundingBox().inflate(1.5));
    }

    @Override
    public void render(WoodCloneEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is taken relative to the body, wrapped into the −180..180 degree range, then
        // converted to radians.
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw)
                * 0.017453292f;
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * 0.017453292f;
        float tick = entity.tickCount + partialTick;
        float limbPos = entity.walkAnimation.position(partialTick);
        // Walk speed is capped at 1 so fast movement cannot overdrive the limb swing.
        float limbSpeed = Math.min(1f, entity.walkAnimation.speed(partialTick));
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition()
                .subtract(entity.getPosition(partialTick));
        // Copy of the current pose matrix for the procedural body
        Matrix4f wood = new Matrix4f(poseStack.last().pose());
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Spawn-in progress runs over the first 16 ticks
        VFXHelper.Firing.woodHumanoid(layers, wood, cam, Vec3.ZERO, bodyYaw * 0.017453292f,
                headYaw, headPitch, entity.modelHeight(), limbPos, limbSpeed,
                entity.getAttackAnim(partialTick), tick, Mth.clamp(tick / 16f, 0f, 1f), 1f,
                entity.getId());
        layers.emit(buffers, poseStack.last().pose());
        // The base renderer runs after the body has been emitted.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }
}
