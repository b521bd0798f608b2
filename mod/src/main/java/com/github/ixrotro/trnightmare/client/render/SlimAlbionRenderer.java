/*
 * Builds one frame of the Slim Albion's body, and its beam while one fires, from the entity's
 * synced animation state. The stomp, whip and beam action codes become progress values in the
 * range 0 to 1, which are packed with walk, hurt and light values into a SlimPose. All geometry is
 * placed around Vec3.ZERO in entity-relative space, so the camera and beam end point are shifted
 * by the interpolated render position first. The body and beam collect into one Layers instance,
 * which is emitted once at the end.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.AlbionConfig;
import com.github.ixrotro.trnightmare.entity.albion.SlimAlbionEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Slim Albion renderer: gathers the entity's animation state into a
 * {@link VFXHelper.Firing.SlimPose} and emits the body (and beam) through
 * {@link VFXHelper.Layers}.
 */
public class SlimAlbionRenderer extends EntityRenderer<SlimAlbionEntity> {

    public SlimAlbionRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 2.5f;
    }

    /**
     * The culling box is widened by the current attack's reach: the whip scales
     * with the model size, the beam uses the configured beam range, and idle
     * uses six units scaled by size.
     */
    @Override
    public boolean shouldRender(SlimAlbionEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first, so entities that are too far away skip the
        // wider culling-box test.
        if (!entity.shouldRender(camX, camY, camZ)) {
            return false;
        }
        AlbionConfig cfg = AlbionConfig.get();
        double reach = switch (entity.action()) {
            // Whip reach grows with size. For example, whipRange 3 and size 1.5 give max(4, 3) *
            // 1.5 + 2 = 8 blocks of padding. The beam padding ignores size.
            case 2 -> Math.max(4.0, cfg.whipRange) * entity.size() + 2.0;
            case 3 -> Math.max(4.0, cfg.beamRange);
            default -> 6.0 * entity.size();
        };
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(SlimAlbionEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(SlimAlbionEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float age = entity.tickCount + partialTick;
        Vec3 renderPos = entity.getPosition(partialTick);
        // The body is built at Vec3.ZERO, so the camera must be given relative to the interpolated
        // entity position.
        Vec3 camera = entityRenderDispatcher.camera.getPosition().subtract(renderPos);
        // rotLerp interpolates across the ±180° wrap, so the body does not spin the long way
        // around between ticks.
        float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0.0f, yaw);

        float bbH = entity.getBbHeight();
        int action = entity.action();
        float actionAge = entity.actionAge(partialTick);
        float pitchRad = entity.aimPitch() * ((float) Math.PI / 180f);
        // The same sign is passed as both the stomp hand and the whip hand in the pose below.
        int handSign = entity.leftArm() ? 1 : -1;
        // Walk speed is scaled by 1.6 and capped at 1. For example, a speed of 0.5 gives 0.8.
        float walk = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6f, 0f, 1f);
        float walkPos = entity.walkAnimation.position(partialTick) * 0.25f;

        float headPitch = 0.12f, mouthOpen = 0f;
        // A value of -1 marks stomp or whip as inactive, since active progress is always clamped
        // to the range 0 to 1.
        float stomp = -1f, whip = -1f, charge = 0f;
        // Whip reach expressed in model units (model height maps to 200 units).
        float whipReach = (float) (Math.max(4.0, AlbionConfig.get().whipRange)
                * entity.size() / (bbH / 200.0));

        switch (action) {
            case 1 -> {
                // A stomp takes 22 ticks. At actionAge 11, stomp is 0.5, so the sine is 1, the
                // mouth opens to 0.5 and headPitch peaks at 0.32.
                stomp = Mth.clamp(actionAge / 22f, 0f, 1f);
                mouthOpen = 0.5f * Mth.sin(stomp * (float) Math.PI);
                headPitch = 0.12f + 0.2f * Mth.sin(stomp * (float) Math.PI);
            }
            case 2 -> {
                // A whip takes 40 ticks, and the mouth opens widest (0.6) at tick 20.
                whip = Mth.clamp(actionAge / 40f, 0f, 1f);
                mouthOpen = 0.6f * Mth.sin(whip * (float) Math.PI);
            }
            case 3 -> {
                // 26 ticks of windup, 14 ticks of firing, then an 8 tick close.
                float f = actionAge < 26f ? ease(actionAge / 26f) : 1f - ease((actionAge - 26f - 14f) / 8f);
                mouthOpen = f;
                // After the windup, charge drains over 4 ticks. At actionAge 28 it is 0.5, and
                // from 30 on it is 0.
                charge = actionAge < 26f ? f : Math.max(0f, 1f - (actionAge - 26f) / 4f);
                // The head tilts toward the (clamped) aim pitch as the mouth opens.
                headPitch = Mth.lerp(f, 0.12f, Mth.clamp(pitchRad, -0.8f, 0.9f));
            }
            default -> {
            }
        }

        // The hurtDuration > 0 check avoids dividing by zero. The fraction counts down from near 1
        // as hurtTime falls and is clamped again when the pose is built.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? (entity.hurtTime - partialTick) / entity.hurtDuration : 0f;

        float deathAlpha = 1f;
        if (entity.deathTime > 0) {
            // The body fades over 20 death ticks. For example, deathTime 10 gives deathAlpha 0.5.
            float p = Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f);
            deathAlpha = 1f - p;
        }

        VFXHelper.Firing.SlimPose pose =
                new VFXHelper.Firing.SlimPose(
                        walk, walkPos, headPitch, mouthOpen, stomp, handSign,
                        whip, handSign, whipReach, charge,
                        Mth.clamp(hurt, 0f, 1f), brightness(entity, partialTick, packedLight));

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.slimAlbion(
                layers, null, camera, Vec3.ZERO, forward, age, bbH, pose, deathAlpha, entity.getId());
        // Once the windup is over, the beam fires from the mouth toward the entity's beam end point.
        if (action == 3 && actionAge >= 26f) {
            // The mouth is recomputed from the same pose and age, so the beam starts exactly where
            // the drawn mouth is this frame.
            Vec3 mouth = VFXHelper.Firing.slimAlbionMouth(
                    Vec3.ZERO, forward, age, bbH, pose);
            // The beam end is moved into the same entity-relative space as the mouth. The elapsed
            // firing time counts from the end of the windup out of 14 ticks, and the width is 0.6
            // times the entity size.
            VFXHelper.Firing.slimAlbionBeam(
                    layers, null, camera, mouth,
                    entity.beamEnd().subtract(renderPos),
                    actionAge - 26f, 14f, 0.6f * (float) entity.size(), entity.getId());
        }
        // The body and beam are flushed together in one emit, after every layer has been added.
        layers.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Scales the glow by the local block and sky light; 1 outside a client level. */
    private static float brightness(SlimAlbionEntity entity, float partialTick,
                                    int packedLight) {
        // Outside a client level there is no light data to sample, so the glow stays at full
        // strength.
        if (!(entity.level() instanceof ClientLevel level)) {
            return 1f;
        }
        DimensionType type = level.dimensionType();
        float block = LightTexture.getBrightness(
                type, LightTexture.block(packedLight));
        // Sky light is scaled by the level's current sky darkening, so the glow follows the time
        // of day.
        float sky = LightTexture.getBrightness(
                type, LightTexture.sky(packedLight))
                * level.getSkyDarken(partialTick);
        // The result ranges from 0.42 in full darkness up to 1 at the brightest light level.
        return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }

    private static float ease(float x) {
        // This is smoothstep over the clamped input. For example, x = 0.25 gives 0.0625 * 2.5 =
        // 0.15625.
        float t = Mth.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
