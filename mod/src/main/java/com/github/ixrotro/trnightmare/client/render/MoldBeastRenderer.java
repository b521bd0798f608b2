package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.maker.MoldBeastEntity;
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
 * Draws a mold beast procedurally through {@link VFXHelper.Firing.MoldBeasts}; no model or texture
 * is used. {@link MoldBeastEntity#species()} and {@link MoldBeastEntity#element()} pick the look.
 *
 * <p>The pose is rebuilt each frame from the synced entity state and {@code walkAnimation} and
 * handed to the engine's stateless {@code Pose}, so all animation lives in
 * {@link VFXHelper.Firing.MoldBeasts}.
 */
public class MoldBeastRenderer extends EntityRenderer<MoldBeastEntity> {

    public MoldBeastRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(MoldBeastEntity entity) {
        // No texture is sampled because the geometry is procedural; the block atlas only satisfies
        // the required override.
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public boolean shouldRender(MoldBeastEntity entity, Frustum camera, double x, double y, double z) {
        // The cull box is grown 3 blocks on every side so parts drawn outside the hitbox are not
        // culled while still on screen.
        return camera.isVisible(entity.getBoundingBox().inflate(3.0));
    }

    @Override
    public void render(MoldBeastEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        // Head yaw relative to the body, wrapped to -180..180 degrees so crossing the 0/360 seam
        // is not a full turn; head 350 and body 10 give -20, not 340.
        float headYaw = Mth.wrapDegrees(
            Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot)
                - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot)) * Mth.DEG_TO_RAD;
        float tick = entity.tickCount + partialTick;
        // hurt flash fades out over the 10 hurt ticks
        float hurt = entity.hurtTime > 0 ? (entity.hurtTime - partialTick) / 10F : 0F;
        // camera position relative to the entity
        Vec3 camPos = this.entityRenderDispatcher.camera.getPosition();
        // Camera position in entity-relative space; the beast itself is built around Vec3.ZERO.
        Vec3 origin = camPos.subtract(entity.getPosition(partialTick));
        // A copy, so the helper cannot alter the pose stack's own matrix.
        Matrix4f mat = new Matrix4f(poseStack.last().pose());

        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Species and element are passed by ordinal, so reordering either enum changes the look.
        // Head yaw is capped at ±0.8 rad, and walk speed is scaled by 1.5 and capped at 1 (0.5
        // gives 0.75; 0.7 gives 1).
        VFXHelper.Firing.MoldBeasts.render(layers, mat, origin,
            entity.species().ordinal(), entity.element().ordinal(), Vec3.ZERO,
            new VFXHelper.Firing.MoldBeasts.Pose(
                bodyYaw,
                Mth.clamp(headYaw, -0.8F, 0.8F),
                tick,
                entity.walkAnimation.position(partialTick),
                Math.min(1F, entity.walkAnimation.speed(partialTick) * 1.5F),
                entity.sinceAttack(partialTick),
                entity.sinceSpecial(partialTick),
                !entity.onGround(),
                entity.burrowed() ? 1F : 0F,
                Mth.clamp((tick) / 14F, 0F, 1F),    // fade-in over the first 14 ticks
                Mth.clamp(hurt, 0F, 1F),             // hurt flash
                entity.getId()));
        layers.emit(buffer, poseStack.last().pose());
        // super.render still runs for the vanilla extras such as the name tag.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
