/*
 * Draws the grey demon with no model of its own. Each frame, render turns the entity's current
 * action and its age into a procedural pose and hands it to VFXHelper.Firing.greyDemon. It then
 * adds snow, nebula-orb or beam effects, and the orb and beam are anchored on that same pose.
 * Every effect is queued into one VFXHelper.Layers with positions relative to the entity origin
 * and the camera offset, then emitted once. shouldRender widens the cull box so a long beam stays
 * visible even when the body is off screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.GreyDemonEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class GreyDemonRenderer extends EntityRenderer<GreyDemonEntity> {

    /** baseline forward lean taken out of the head pitch while aiming the beam. */
    private static final float HUNCH = 0.06f;

    public GreyDemonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.5f;
    }

    /** cull against the body box, widened to the configured beam range while beaming. */
    @Override
    public boolean shouldRender(GreyDemonEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ) {
        // The entity's own distance check runs first, so the frustum test only runs for entities
        // within render distance.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // While beaming, the box grows on every axis by the configured beam range so the beam is
        // not culled along with the body; otherwise a 4-block margin covers the pose and its
        // effects.
        double lift = entity.action() == GreyDemonEntity.Action.BEAM
                ? com.github.ixrotro.trnightmare.config.mob.GreyDemonConfig.get().beamRange : 4.0;
        return frustum.isVisible(entity.getBoundingBox().inflate(lift));
    }

    @Override
    public ResourceLocation getTextureLocation(GreyDemonEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;   /* immediate-mode renderer: nothing binds */
    }

    @Override
    public void render(GreyDemonEntity entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight) {
        float time = entity.tickCount + partial;
        Vec3 base = entity.getPosition(partial);
        Vec3 camRel = entityRenderDispatcher.camera.getPosition().subtract(base);
        float bodyYaw = net.minecraft.util.Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        Vec3 facing = Vec3.directionFromRotation(0.0f, bodyYaw);
        float bbH = entity.getBbHeight();

        GreyDemonEntity.Action action = entity.action();
        float ap = entity.actionAge(partial);
        // aimPitch is in degrees, and the factor is π/180, so 30° becomes about 0.52 radians.
        float aim = entity.aimPitch() * 0.017453292f;
        // Walk speed is scaled by 1.6 and clamped, so any speed of 0.625 or more gives the full
        // stride blend of 1.
        float spd = net.minecraft.util.Mth.clamp(
                entity.walkAnimation.speed(partial) * 1.6f, 0.0f, 1.0f);
        float strideP = entity.walkAnimation.position(partial) * 0.4f;

        /* ===== action-driven procedural pose ===== */
        float breathe = 0, lean = 0, jawOpen = 0, headPitch = 0;
        // An arm left at -1 is not swinging; CLAW sets only the striking arm to its 0..1 progress.
        float clawR = -1, clawL = -1, wingSpread = 0, crouch = 0;
        float beamFire = 0, snowOut = 0, nebOut = 0;

        switch (action) {
            // The swing runs 0→1 over 18 ticks, and the lean follows a sine hump that peaks at
            // 0.12 at ap 9 and is back to 0 at ap 18.
            case CLAW -> {
                /* swing progress of the striking arm */
                float c = net.minecraft.util.Mth.clamp(ap / 18f, 0f, 1f);
                if (entity.leftArm()) clawL = c; else clawR = c;
                /* lean forward and back once over the swing */
                lean = 0.12f * net.minecraft.util.Mth.sin(c * (float) Math.PI);
            }
            case SNOW -> {
                // The spread rises over 18 ticks and falls over 14, so it is 0 again from ap 32;
                // at ap 9 it is ease(0.5) = 0.5.
                float c = ap < 18f ? ease(ap / 18f)
                        : 1f - ease((ap - 18f) / 14f);
                wingSpread = c;
                lean = -0.10f * c;                 /* lean back a touch */
                headPitch = -0.25f * c;            /* head up */
                // snowOut is cut at ap 22 even though the wings are still folding, so the conjure
                // effect stops before the pose settles.
                snowOut = (ap < 22f) ? c : 0f;
            }
            case NEBULA -> {
                if (ap < 40f) {                    /* wind up: crouch, gather */
                    float c = ease(ap / 40f);
                    crouch = c; lean = 0.15f * c;
                    breathe = 0.5f * c;            /* swell */
                    nebOut = c;                    /* orb forms at the chest */
                } else {                           /* release + recover: back up */
                    // f counts ticks after the release. The crouch lets go within 6 ticks, while
                    // the wings flick open over 3 and settle over 12; for example, ap 43 gives
                    // crouch 0.5, wingSpread about 0.84 and lean about -0.21.
                    float f = (ap - 40f);
                    crouch = 1f - ease(f / 6f);
                    wingSpread = ease(f / 3f) * (1f - ease(f / 12f));
                    lean = -0.25f * (1f - ease(f / 12f));
                }
            }
            case BEAM -> {
                /* jaw opens over the wind-up, holds for 4 ticks into the beam, then closes over 10 */
                float open = ap < 20f ? ease(ap / 20f)
                        : 1f - ease((ap - 20f - 4f) / 10f);
                jawOpen = open;
                // beamFire follows the jaw during the wind-up, then drops linearly from 1 at ap 20
                // to 0 at ap 26, for example 0.5 at ap 23.
                beamFire = ap < 20f ? open : Math.max(0f, 1f - (ap - 20f) / 6f);
                /* tilt the head toward the aim pitch */
                float want = aim - lean - HUNCH;
                headPitch = net.minecraft.util.Mth.clamp(want, -0.7f, 0.7f) * open;
            }
            default -> { }
        }

        /* hit flash from the remaining hurt time; while dying the body leans back and fades out. */
        float hurtT = (entity.hurtTime > 0 && entity.hurtDuration > 0)
                ? (entity.hurtTime - partial) / entity.hurtDuration : 0f;
        float poseA = 1f;
        if (entity.deathTime > 0) {
            // The death fade lasts 20 ticks. At deathTime 10 the alpha is 0.5 and the lean drops
            // by a further 0.2 on top of any action lean.
            float d = net.minecraft.util.Mth.clamp((entity.deathTime + partial) / 20f, 0f, 1f);
            poseA = 1f - d;
            lean -= 0.4f * d;
        }
        // hurtT is clamped to 0..1 here; hurtTime 10 of 10 with partial 0.5 gives 0.95.
        VFXHelper.Firing.DemonPose pose2 = new VFXHelper.Firing.DemonPose(
                spd, strideP, breathe, lean, jawOpen, headPitch,
                clawR, clawL, wingSpread, crouch, beamFire, net.minecraft.util.Mth.clamp(hurtT, 0f, 1f),
                brightness(entity, partial, packedLight));
        // Using the entity id as the seed keeps each demon's random detail stable from frame to
        // frame.
        long seed = entity.getId();

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.greyDemon(layers, null, camRel, Vec3.ZERO, facing, time, bbH, pose2, poseA, seed);

        if (snowOut > 0.01f)
            VFXHelper.Firing.greyDemonConjure(layers, null, camRel, new Vec3(0, bbH * 1.2, 0),
                    time, snowOut, bbH * 0.3f, seed);

        if (nebOut > 0.01f) {
            /* the orb gathers at the chest of this frame's pose */
            Vec3 chest = VFXHelper.Firing.greyDemonChest(Vec3.ZERO, facing, time, bbH, pose2);
            VFXHelper.Firing.greyDemonGather(layers, null, camRel, chest, time, nebOut, bbH * 0.18f, seed);
        }

        // The beam draws only once ap reaches 20, and ap minus 20 is passed as the beam's own age.
        if (action == GreyDemonEntity.Action.BEAM && ap >= 20f) {
            /* beam runs from this frame's mouth to the entity's stored beam end */
            Vec3 mouth = VFXHelper.Firing.greyDemonMouth(Vec3.ZERO, facing, time, bbH, pose2);
            // beamEnd is stored in world space; subtracting base makes it entity-relative, like
            // the mouth.
            Vec3 toLoc = entity.beamEnd().subtract(base);
            VFXHelper.Firing.greyDemonBeam(layers, null, camRel, mouth, toLoc,
                    ap - 20f, 12f, 0.55f, seed);
        }

        // Everything queued above goes out in one emit through the current pose matrix, and the
        // base renderer's own drawing follows.
        layers.emit(bufferSource, pose.last().pose());
        super.render(entity, yaw, partial, pose, bufferSource, packedLight);
    }

    /** world light -> keylight: 0.42 floor up to 1.0 at full light; 1.0 outside a client level. */
    private static float brightness(GreyDemonEntity entity, float partialTicks, int packedLight) {
        // Outside a ClientLevel the keylight is a full 1.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dimension = level.dimensionType();
            float block = LightTexture.getBrightness(dimension, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dimension, LightTexture.sky(packedLight))
                    * level.getSkyDarken(partialTicks);
            // The brighter of block light and darkened sky light is mapped so full dark gives 0.42
            // and full light gives 1.0; a value of 0.5 gives 0.71.
            return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    /**
     * Smoothstep of t clamped to 0..1, flat at both ends: ease(0.5) = 0.5 and ease(0.25) ≈ 0.156.
     */
    private static float ease(float t) {
        t = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
