/*
 * Renders the demon with no model. Each frame it builds a yaw-based forward/right basis and a walk
 * cycle, plus per-action pose values for jaw, lean, wings, crouch, claws and inner fire. These are
 * packed into a DemonPose for VFXHelper.Firing.redDemon. Mouth effects are added during INHALE and
 * BREATH, claw arcs during CLAW, and a quake for 30 ticks after a slam impact. The layers are
 * emitted before super.render runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.RedDemonConfig;
import com.github.ixrotro.trnightmare.entity.demon.RedDemonEntity;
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
 * Renders the red demon entirely from VFX layers: a procedural body posed per action
 * ({@link VFXHelper.Firing#redDemon}), plus the fire breath, claw and slam effects.
 */
public class RedDemonRenderer extends EntityRenderer<RedDemonEntity> {

    public RedDemonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The base shadow radius; getShadowRadius multiplies it by the entity scale.
        this.shadowRadius = 1.9f;
    }

    @Override
    public boolean shouldRender(RedDemonEntity demon, Frustum frustum,
                                double camX, double camY, double camZ) {
        if (!demon.shouldRender(camX, camY, camZ)) return false;
        // While breathing, the culling pad covers the whole breath reach. For example, breathRange
        // 8 and reach 1.5 give a pad of 15; otherwise the pad is 3 × reach, which is 4.5.
        double pad = demon.action() == RedDemonEntity.Action.BREATH
                ? (RedDemonConfig.get().breathRange + 2.0) * demon.reach() : 3.0 * demon.reach();
        return frustum.isVisible(demon.getBoundingBox().inflate(pad));
    }

    @Override
    protected float getShadowRadius(RedDemonEntity demon) {
        return this.shadowRadius * demon.getScale();
    }

    @Override
    public ResourceLocation getTextureLocation(RedDemonEntity demon) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(RedDemonEntity demon, float entityYaw, float pt,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        float time = demon.tickCount + pt;
        Vec3 entityPos = demon.getPosition(pt);
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(entityPos);

        float bodyYawDeg = Mth.rotLerp(pt, demon.yBodyRotO, demon.yBodyRot);
        // With pitch 0, the result is horizontal. right = (z, 0, −x) is its perpendicular, so yaw
        // 0 gives forward (0,0,1) and right (1,0,0).
        Vec3 forward = Vec3.directionFromRotation(0, bodyYawDeg);
        Vec3 right = new Vec3(forward.z, 0, -forward.x);
        float height = demon.getBbHeight();

        RedDemonEntity.Action action = demon.action();
        float actionAge = demon.actionAge(pt);

        float aimPitch = demon.aimPitch() * Mth.DEG_TO_RAD;
        // Speed is scaled by 1.6 and capped at 1. The position is divided by scale (floored at
        // 0.25), so at scale 2 it advances at 0.225 per unit instead of 0.45.
        float walkSpeed = Mth.clamp(demon.walkAnimation.speed(pt) * 1.6f, 0f, 1f);
        float walkPos = demon.walkAnimation.position(pt) * 0.45f / Math.max(0.25f, demon.getScale());

        float breathWind = 0f;
        float lean = 0f;
        // At idle, the jaw swings gently between 0.09 and 0.15.
        float jaw = 0.12f + 0.03f * Mth.sin(time * 0.07f);
        float headPitch = 0f;
        // An arm keeps −1 unless it is the one swinging in CLAW, where it gets progress from 0 to
        // 1.
        float clawRight = -1f, clawLeft = -1f;
        float wing = 0f;
        float crouch = 0f;
        float brewFire = 0f;

        switch (action) {
            case CLAW -> {
                // The swipe runs over 18 ticks. sin(k·π) makes the thrust peak at 0.14 at tick 9
                // and return to 0 at tick 18.
                float k = Mth.clamp(actionAge / 18f, 0f, 1f);
                if (demon.leftArm()) clawLeft = k; else clawRight = k;
                jaw = 0.35f;
                lean = 0.14f * Mth.sin(k * Mth.PI); // claw-swipe thrust
            }
            case INHALE -> {
                // Builds over 26 ticks with smoothstep, matching the actionAge / 26 passed to the
                // inhale effect. Head pitch is aim minus lean, clamped to ±0.6 rad, then scaled by
                // k.
                float k = ease(actionAge / 26f);
                breathWind = k;
                lean = -0.2f * k;          // rear back to load the shot
                jaw = 0.25f + 0.35f * k;   // maw opens with the indrawn gulp
                wing = 0.7f * k;
                brewFire = 0.6f * k;
                headPitch = Mth.clamp(aimPitch - lean, -0.6f, 0.6f) * k;
            }
            case BREATH -> {
                // Opens over the first 4 ticks, and hold falls from 1 to 0 between ticks 48 and
                // 56, the same 56 passed as the breath duration. At tick 52, hold is 0.5 and the
                // jaw is 0.775.
                float open = ease(actionAge / 4f);
                float hold = 1f - ease((actionAge - 48f) / 8f);
                breathWind = 1f - open * 0.85f;
                lean = Mth.lerp(open, -0.2f, 0.22f) * hold;
                jaw = 0.55f + 0.45f * hold;     // maw gapes wide and holds
                wing = 0.6f * hold;
                brewFire = hold;
                headPitch = Mth.clamp(aimPitch - lean, -0.6f, 0.6f) * hold;
            }
            case SLAM -> {
                // Before impact, sinceImpact is negative, so the crouch follows the 8-tick
                // wind-up. For 30 ticks after impact, the crouch releases over 6 ticks and the
                // lean fades over 12.
                float since = demon.sinceImpact(pt);
                boolean post = since >= 0 && since < 30f;
                float cock = ease(actionAge / 8f);
                crouch = post ? 1f - ease(since / 6f) : cock; // braced for impact
                lean = post ? 0.25f * (1f - ease(since / 12f)) : -0.12f * cock;
                jaw = 0.6f;
            }
            default -> { /* idle */ }
        }

        // Counts down from about 1 to 0 across hurtDuration; it is clamped when passed to the
        // pose.
        float hurt = demon.hurtTime > 0 && demon.hurtDuration > 0
                ? (demon.hurtTime - pt) / (float) demon.hurtDuration : 0f;
        float alpha = 1f;
        if (demon.deathTime > 0) {
            // Fades out over 20 ticks. At deathTime 10, dead is 0.5, so alpha is 0.5 and the lean
            // drops by 0.2.
            float dead = Mth.clamp((demon.deathTime + pt) / 20f, 0f, 1f);
            alpha = 1f - dead;
            lean -= 0.4f * dead; // topple like a felled tree
        }

        VFXHelper.Firing.DemonPose posePack = new VFXHelper.Firing.DemonPose(
                walkSpeed, walkPos, breathWind, lean, jaw, headPitch,
                clawRight, clawLeft, wing, crouch, brewFire,
                Mth.clamp(hurt, 0f, 1f), brightness(demon, pt, light));

        long seed = demon.getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.redDemon(layers, null, cam, Vec3.ZERO, forward, time, height,
                posePack, alpha, seed);

        // Effects from the mouth: the inhale gulp, or the breath cone firing.
        if (action == RedDemonEntity.Action.INHALE || action == RedDemonEntity.Action.BREATH) {
            // The mouth comes from the same pose pack as the body, so the effects start at the
            // drawn jaw. Aim combines the demon's aim pitch with body yaw.
            Vec3 mouth = VFXHelper.Firing.redDemonMouth(Vec3.ZERO, forward, time, height, posePack);
            Vec3 aim = Vec3.directionFromRotation(demon.aimPitch(), bodyYawDeg);
            if (action == RedDemonEntity.Action.INHALE) {
                VFXHelper.Firing.redDemonInhale(layers, null, cam, mouth, aim, time,
                        actionAge / 26f, height * 0.2f, seed);
            } else {
                RedDemonConfig cfg = RedDemonConfig.get();
                // The breath range is scaled by reach, just like the culling pad in shouldRender.
                VFXHelper.Firing.redDemonBreath(layers, null, cam, mouth, aim, actionAge, 56f,
                        (float) (cfg.breathRange * demon.reach()),
                        (float) cfg.breathAngle, seed);
            }
        }

        if (action == RedDemonEntity.Action.CLAW) {
            // Claws start at 55% of the height, and the last argument is −1 for the left arm and 1
            // for the right.
            VFXHelper.Firing.redDemonClaws(layers, null, cam,
                    new Vec3(0, height * 0.55, 0), forward, right, actionAge / 18f,
                    height * 0.45f, demon.leftArm() ? -1 : 1);
        }

        // This is checked whatever the current action is, so the quake finishes its 30 ticks even
        // after the slam action ends.
        float since = demon.sinceImpact(pt);
        if (since >= 0 && since < 30f) {
            VFXHelper.Firing.redDemonQuake(layers, null, cam, new Vec3(0, 0, 0), since,
                    (float) (RedDemonConfig.get().slamRadius * demon.reach()), seed);
        }

        layers.emit(buffers, poseStack.last().pose());
        // Runs after the layers are emitted, so the base renderer's extras, such as the name tag,
        // are added on top.
        super.render(demon, entityYaw, pt, poseStack, buffers, light);
    }

    /**
     * Passes block and sky light through the dimension's brightness curve and dims sky light by
     * the level's sky darkening. The stronger value is mapped onto 0.22–1. Outside a client level,
     * it returns 1.
     */
    private static float brightness(RedDemonEntity demon, float pt, int packedLight) {
        if (demon.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float bl = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
            float sl = LightTexture.getBrightness(dim, LightTexture.sky(packedLight))
                    * level.getSkyDarken(pt);
            return 0.22f + 0.78f * Mth.clamp(Math.max(bl, sl), 0f, 1f);
        }
        return 1f;
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and anything at or above 1
     * gives 1.
     */
    private static float ease(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
