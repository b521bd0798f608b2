/*
 * Draws the warden each frame by turning entity state into a set of pose values and handing them
 * to the VFXHelper layer engine instead of a model. render reads the current action code and its
 * interpolated age and maps them to pose scalars such as jaw, tilt, claws and wing spread. It then
 * adds hurt and death, and scales by local light from brightness. The body is written into one
 * VFXHelper.Layers buffer. A second switch on the same action code appends that action's effect to
 * the same buffer, and a single emit flushes both. shouldRender widens the culling box by each
 * action's effect reach.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.DragoWardenConfig;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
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
 * Renders the Drago Warden entity.
 * <p>
 * The layered dragon itself (walk cycle, body language, wings, claws, death)
 * draws from {@link VFXHelper.Firing#dragoWarden}. The current action's effect
 * is layered on top from the shared {@link VFXHelper} effects.
 */
public class DragoWardenRenderer extends EntityRenderer<DragoWardenEntity> {

    public DragoWardenRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.4F;
    }

    @Override
    public boolean shouldRender(DragoWardenEntity entity, Frustum frustum, double x, double y, double z) {
        // The entity's own distance check runs first; the widened frustum test is reached only if
        // it passes.
        if (!entity.shouldRender(x, y, z)) return false;
        DragoWardenConfig cfg = DragoWardenConfig.get();
        // grow the culling box by the reach of the current action's effect
        double reach = switch (entity.action()) {
            // For example, with slamRadius 6 the box grows by 10 blocks on every side during
            // action 4, while unlisted actions grow it by 8.
            case 4 -> cfg.slamRadius + 4.0;
            case 6 -> cfg.darknessRadius;
            case 5 -> cfg.sonicRange;
            case 13 -> cfg.timeStopRadius;
            default -> 8.0;
        };
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(DragoWardenEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DragoWardenEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        DragoWardenConfig cfg = DragoWardenConfig.get();
        // Fractional tick clock that drives the idle jaw sway and is passed to the body and some
        // effects.
        float stageTime = entity.tickCount + partialTicks;
        Vec3 pos = entity.getPosition(partialTicks);
        Camera camera = this.entityRenderDispatcher.camera;
        // Camera position relative to the interpolated entity, so every VFX coordinate is
        // entity-local and matches the pose stack origin used at emit.
        Vec3 eye = camera.getPosition().subtract(pos);
        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        // Horizontal unit vector from the interpolated body yaw, with pitch fixed at 0, used to
        // aim the slam, dash and beam effects.
        Vec3 heading = Vec3.directionFromRotation(0.0F, bodyYaw);
        float bbH = entity.getBbHeight();
        int action = entity.action();
        float ac = entity.actionAge(partialTicks);

        // ---- conditioned pose values -----------------------------------
        float viewPitch = Mth.clamp(entity.getViewXRot(partialTicks) * Mth.DEG_TO_RAD, -0.7F, 0.7F);
        // Walk speed scaled by 1.6 and clamped, so any speed of 0.625 or more gives full stride.
        float stride = Mth.clamp(entity.walkAnimation.speed(partialTicks) * 1.6F, 0.0F, 1.0F);
        float walkPhase = entity.walkAnimation.position(partialTicks) * 0.32F;
        // The idle jaw swings between 0.05 and 0.25 with a period of about 126 ticks (2π / 0.05).
        float bodyTilt = 0.0F, jaw = 0.15F + 0.10F * Mth.sin(stageTime * 0.05F);
        // -1 is the value kept when no case drives the claws, slam or palm push; the cases that
        // animate them write a 0..1 progress.
        float headPitch = 0.0F, rClaw = -1.0F, lClaw = -1.0F, slam = -1.0F, palmPush = -1.0F;
        // Wings rest at 0.25 and open to 0.55 at full stride unless an action overrides them.
        float spread = 0.0F, lowPose = 0.0F, launch = 0.0F, wingSpread = 0.25F + 0.30F * stride;
        Vec3 fxOffset = Vec3.ZERO;

        // Each case overwrites only the values it animates, and every other value keeps its
        // default from above. ease clamps its input, so windows written as ease((ac - a) / b) stay
        // at 0 before tick a and at 1 after a + b.
        switch (action) {
            case 1 -> {
                // rise out of the ground, then roar
                float u = ease(ac / 60.0F);
                // Sinks the whole body by (1 - u) * bbH, so it starts a full height below its
                // position and reaches ground level at tick 60.
                fxOffset = new Vec3(0.0, -(1.0F - u) * bbH, 0.0);
                lowPose = 1.0F - u;
                // The roar ramps in linearly over ticks 60..68 and eases out over ticks 74..84;
                // for example, at tick 79 it is 1 * (1 - 0.5) = 0.5.
                float roar = Mth.clamp((ac - 60.0F) / 8.0F, 0.0F, 1.0F)
                        * (1.0F - ease((ac - 84.0F + 10.0F) / 10.0F));
                jaw = Math.max(jaw, roar);
                bodyTilt = -0.15F * roar;
                headPitch = -0.30F * roar;
                spread = roar;
            }
            case 2 -> {
                // Sine hump over 64 ticks that peaks at 1 at tick 32 and is 0 from tick 64 on.
                float power = Mth.sin(Mth.clamp(ac / 64.0F, 0.0F, 1.0F)
                        * Mth.PI);
                jaw = Math.max(jaw, power);
                bodyTilt = -0.20F * power;
                headPitch = -0.35F * power;
                lowPose = 0.3F * (1.0F - power);
                spread = power;
                wingSpread = 1.0F;
            }
            case 3 -> {
                float u = Mth.clamp(ac / 22.0F, 0.0F, 1.0F);
                // Only the claw chosen by leftArm gets progress; the other stays at -1.
                if (entity.leftArm()) lClaw = u; else rClaw = u;
                bodyTilt = 0.14F * Mth.sin(u * Mth.PI);
                jaw = Math.max(jaw, 0.5F * Mth.sin(u * Mth.PI));
            }
            case 4 -> {
                slam = Mth.clamp(ac / 34.0F, 0.0F, 1.0F);
                // Until slam reaches 0.5, the body leans back to -0.12. From there it holds +0.30,
                // because the ease input is negative until 0.6. It then eases to 0 by 1.0; for
                // example, at slam 0.8 the tilt is 0.30 * (1 - 0.5) = 0.15.
                bodyTilt = slam < 0.5F ? -0.12F * ease(slam / 0.5F)
                        : 0.30F * (1.0F - ease((slam - 0.6F) / 0.4F));
                lowPose = slam > 0.5F ? 0.5F * (1.0F - ease((slam - 0.6F) / 0.4F)) : 0.0F;
                jaw = Math.max(jaw, 0.6F * Mth.sin(slam * Mth.PI));
            }
            case 5 -> {
                // Charge eases in over ticks 0..26, holds at 1 until tick 40, and eases out over
                // ticks 40..46.
                float charge = ac < 26.0F
                        ? ease(ac / 26.0F)
                        : 1.0F - ease((ac - 26.0F - 14.0F) / 6.0F);
                // Launch follows charge while charging, then falls linearly from 1 at tick 26 to 0
                // at tick 34.
                launch = (ac < 26.0F)
                        ? charge
                        : Math.max(0.0F, 1.0F - (ac - 26.0F) / 8.0F);
                jaw = Math.max(jaw, charge);
                lowPose = 0.25F * charge;
                // The lean flips sign at tick 26, from backward while charging to forward after
                // release.
                bodyTilt = ac < 26.0F ? -0.10F * charge : 0.10F * charge;
                // Aim pitch arrives in degrees. It is converted to radians, lowered by 0.08, and
                // clamped to ±0.7 before being scaled by charge.
                float aim = Mth.clamp(entity.aimPitch() * Mth.DEG_TO_RAD - 0.08F, -0.7F, 0.7F);
                headPitch = aim * charge;
            }
            case 6 -> {
                // Eases in over ticks 0..16, holds until tick 24, and eases out over ticks 24..38.
                float t = ac < 16.0F
                        ? ease(ac / 16.0F)
                        : 1.0F - ease((ac - 16.0F - 8.0F) / 14.0F);
                jaw = Math.max(jaw, t);
                bodyTilt = -0.15F * t;
                headPitch = -0.25F * t;
                spread = t;
            }
            case 7 -> {
                palmPush = Mth.clamp(ac / 28.0F, 0.0F, 1.0F);
                bodyTilt = 0.06F * Mth.sin(palmPush * Mth.PI);
            }
            case 8 -> {
                float u = Mth.sin(Mth.clamp(ac / 34.0F, 0.0F, 1.0F) * Mth.PI);
                jaw = Math.max(jaw, u);
                bodyTilt = -0.12F * u;
                headPitch = -0.20F * u;
                spread = u;
            }
            case 9 -> {
                // Eases in over 14 ticks and out over ticks 68..78.
                float u = ease(ac / 14.0F) * (1.0F - ease((ac - 68.0F) / 10.0F));
                jaw = Math.max(jaw, u);
                // The head follows the view pitch, already clamped to ±0.7 radians, scaled by u.
                headPitch = viewPitch * u;
                wingSpread = Math.max(wingSpread, u);
                spread = 0.4F * u;
            }
            case 13 -> {
                // Ramps linearly over ticks 0..10, holds until tick 16, and eases out over ticks
                // 16..26.
                float t = Mth.clamp(ac / 10.0F, 0.0F, 1.0F)
                        * (1.0F - ease((ac - 10.0F - 6.0F) / 10.0F));
                headPitch = -0.30F * t;
                jaw = Math.max(jaw, t);
                spread = t;
                wingSpread = Math.max(wingSpread, t);
            }
            case 10 -> {
                float u = Mth.sin(Mth.clamp(ac / 34.0F, 0.0F, 1.0F)
                        * Mth.PI);
                headPitch = -0.45F * u;
                jaw = Math.max(jaw, 0.8F * u);
                spread = u;
                wingSpread = Math.max(wingSpread, u);
            }
            case 11 -> {
                // repeating bite cycle
                float cycle = (ac % 12.0F) / 12.0F;
                jaw = cycle < 0.2F ? 1.0F - cycle / 0.2F
                        : Mth.clamp((cycle - 0.2F) / 0.3F, 0.0F, 1.0F);
                headPitch = viewPitch * 0.6F;
                bodyTilt = 0.08F;
            }
            case 12 -> {
                float u = Mth.sin(Mth.clamp(ac / 18.0F, 0.0F, 1.0F) * Mth.PI);
                bodyTilt = 0.40F * u;
                wingSpread = 1.0F;
                lowPose = 0.2F * u;
            }
            default -> { }
        }

        // Hurt falls from about 1 toward 0 as hurtTime counts down. Checking hurtDuration > 0
        // avoids a division by zero, and the result is clamped when the pose is built.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? (entity.hurtTime - partialTicks) / entity.hurtDuration : 0.0F;
        float deathAlpha = 1.0F;
        float deathFrac = 0.0F;
        if (entity.deathTime > 0) {
            // Death progress runs over 80 ticks.
            float d = Mth.clamp((entity.deathTime + partialTicks) / 80.0F, 0.0F, 1.0F);
            deathFrac = d;
            // Alpha stays at 1 until d reaches 0.55 (tick 44), then fades smoothly to 0 at tick
            // 80.
            deathAlpha = 1.0F - VFXHelper.MathHelper.smoothstep(0.55F, 1.0F, d);
            // The collapse runs over the first half of death, since ease(d * 2) saturates at tick
            // 40. It is added on top of whatever the action case set.
            bodyTilt -= 0.35F * ease(d * 2.0F);
            headPitch -= 0.40F * ease(d * 2.0F);
            jaw = Math.max(jaw, 0.6F);
            spread = Math.max(spread, 0.5F * ease(d * 2.0F));
        }

        float bright = brightness(entity, partialTicks, packedLight);
        VFXHelper.Firing.DragoPose pose = new VFXHelper.Firing.DragoPose(
                stride, walkPhase, bodyTilt, jaw, headPitch, rClaw, lClaw, slam, palmPush,
                spread, lowPose, launch, entity.wingGrowth(partialTicks), wingSpread, deathFrac,
                Mth.clamp(hurt, 0.0F, 1.0F), bright);

        // The entity id gives the same seed every frame for a given warden.
        long seed = entity.getId();
        VFXHelper.Layers out = new VFXHelper.Layers();
        // The body is drawn into out first, and the action effect below is appended to the same
        // buffer.
        VFXHelper.Firing.dragoWarden(out, null, poseStack.last().pose(),
                eye, fxOffset, heading, stageTime, bbH, pose, deathAlpha, seed);

        // ---- attack language on top ------------------------------------
        switch (action) {
            case 1 -> VFXHelper.Firing.dragoWardenEmerge(out, null, eye,
                    Vec3.ZERO, ac, 60.0F, 4.0F, seed);
            // The effect is centred 3 blocks ahead along the heading. Its clock starts 18 ticks
            // into the action, so it receives a negative age before then.
            case 4 -> VFXHelper.Firing.dragoWardenSlam(out, null, eye,
                    heading.scale(3.0), ac - 18.0F, (float) cfg.slamRadius, seed);
            case 2 -> {
                // Recomputes the same hump as the case 2 pose so the effect and the body stay in
                // step; the radius is a fixed 10, whereas case 8 uses hegemonyRadius.
                float power = Mth.sin(Mth.clamp(ac / 64.0F, 0.0F, 1.0F)
                        * Mth.PI);
                VFXHelper.Firing.acnologiaHegemony(out, null, eye, Vec3.ZERO, stageTime,
                        power, 10.0F, seed);
            }
            case 6 -> {
                VFXHelper.Firing.dragoWardenDarkness(out, null, eye,
                        Vec3.ZERO, ac - 16.0F,
                        (float) cfg.darknessRadius, seed);
            }
            case 12 -> VFXHelper.Firing.dragoWardenDash(out, null, eye,
                    Vec3.ZERO, heading, ac, bbH, seed);
            case 5 -> {
                // Taken from the same pose and fxOffset, so the beam starts at the mouth as drawn.
                Vec3 muzzle = VFXHelper.Firing.dragoWardenMouth(fxOffset, heading, stageTime, bbH, pose);
                float width = 14.0F;
                Vec3 beamEnd = entity.beamEnd().subtract(pos);
                // Negative during the 26-tick charge; the beam effect receives this shifted age.
                float aget = ac - 26.0F;
                // while still charging, aim the beam along the current aim pitch
                if (aget < 0.0F) {
                    // While charging, the end point is a sonicRange-long ray from the muzzle along
                    // the aim pitch, which is in degrees here. After release, the entity's beamEnd
                    // is used.
                    Vec3 look = Vec3.directionFromRotation(entity.aimPitch(), bodyYaw);
                    beamEnd = muzzle.add(look.scale(cfg.sonicRange));
                }
                VFXHelper.Firing.dragoWardenSonic(out, null, eye, muzzle, beamEnd,
                        aget, width, 0.75F, seed);
                // From phase 3, two extra beams fan out to each side by ±width, with seeds offset
                // by 1 and 2 so they do not repeat the centre beam's randomness.
                if (aget >= 0.0F && entity.phase() >= 3) {
                    Vec3 left = DragoWardenEntity.sonicSide(muzzle, beamEnd, width);
                    Vec3 right = DragoWardenEntity.sonicSide(muzzle, beamEnd, -width);
                    VFXHelper.Firing.dragoWardenSonic(out, null, eye, muzzle, left, aget, width, 0.6F, seed + 1L);
                    VFXHelper.Firing.dragoWardenSonic(out, null, eye, muzzle, right, aget, width, 0.6F, seed + 2L);
                }
            }
            case 8 -> VFXHelper.Firing.acnologiaHegemony(out, null, eye,
                    Vec3.ZERO, stageTime,
                    Mth.sin(Mth.clamp(ac / 34.0F, 0.0F, 1.0F) * Mth.PI),
                    (float) cfg.hegemonyRadius, seed);
            case 13 -> {
                // The effect is skipped for the first 10 ticks. The duration passed is never below
                // 20.
                float aget = ac - 10.0F;
                if (aget >= 0.0F) {
                    VFXHelper.Firing.dragoWardenTimeStop(out, null, eye,
                            entity.beamEnd().subtract(pos), aget,
                            Math.max(20, cfg.timeStopDuration),
                            (float) cfg.timeStopRadius, seed);
                }
            }
            default -> { }
        }

        // A single emit writes both body and effect layers under the current pose, before the base
        // class runs its own render step.
        out.emit(buffer, poseStack.last().pose());
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private static float brightness(DragoWardenEntity entity, float partialTicks, int packedLight) {
        // Only a ClientLevel supplies light data; any other level renders at full brightness 1.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType type = level.dimensionType();
            float block = LightTexture.getBrightness(type, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(type, LightTexture.sky(packedLight))
                    * level.getSkyDarken(partialTicks);
            // Maps light into the range 0.42..1, with sky light first scaled by getSkyDarken; for
            // example, block 0.5 and sky 0.2 give 0.42 + 0.58 * 0.5 = 0.71.
            return 0.42F + 0.58F * Mth.clamp(Math.max(block, sky), 0.0F, 1.0F);
        }
        return 1.0F;
    }

    /**
     * Smoothstep, 3c² − 2c³, on the input clamped to 0..1; for example, ease(0.5) = 0.5 and
     * ease(0.25) ≈ 0.156.
     */
    private static float ease(float t) {
        float c = Mth.clamp(t, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }
}
