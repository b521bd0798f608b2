/*
 * Draws the Galand entity entirely from generated geometry rather than a baked model. Each frame,
 * render snapshots the animation inputs into a Frame, builds a pose for the current action and
 * action age, and passes that pose with a facing direction to VFXHelper, which collects geometry
 * into a Layers object. Action-specific layers such as trails, fissure, whirl and scatter are
 * added to the same Layers, and everything is emitted once at the end. Weapon trails re-run the
 * pose builder at earlier action ages to trace the weapon's recent path. shouldRender widens the
 * culling box per action so that large effects stay visible when the body is off screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.GalandConfig;
import com.github.ixrotro.trnightmare.entity.demon.GalandEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;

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

public class GalandRenderer extends EntityRenderer<GalandEntity> {

    /**
     * Maximum samples per weapon trail; with TRAIL_STEP of 0.6 ticks a full trail reaches back 9 ×
     * 0.6 = 5.4 ticks.
     */
    private static final int TRAIL      = 10;
    private static final float TRAIL_STEP = 0.6f;
    /**
     * Resting weapon pitch and yaw in radians, used as the start and end points of the per-action
     * lerps in pose.
     */
    private static final float REST_PITCH = -1.1f;
    private static final float REST_YAW   = 0.05f;

    public GalandRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.2f;
    }

    @Override
    public boolean shouldRender(GalandEntity entity, Frustum frustum,
                                 double cx, double cy, double cz) {
        // The vanilla distance check runs first, so the wider frustum test below only widens
        // visibility and never overrides the distance limit.
        if (!entity.shouldRender(cx, cy, cz)) return false;
        GalandConfig cfg = GalandConfig.get();
        // Inflation depends on the action, and the over multiplier applies whether or not the
        // entity is over. For example, with bassariRange 10 and multiplier 1.5, action 3 inflates
        // by 10 × 1.5 + 4 = 19 blocks.
        double reach = switch (entity.action()) {
            case 3  -> cfg.bassariRange * cfg.overRangeMultiplier + 4.0;
            case 4  -> cfg.bunzaradanRadius * cfg.overRangeMultiplier + 4.0;
            case 5  -> 30.0;
            case 6  -> cfg.truthRadius + 2.0;
            case 8  -> cfg.fullSwingRadius + 4.0;
            default -> 10.0;
        };
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(GalandEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS; // procedural model
    }

    @Override
    public void render(GalandEntity e, float entityYaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        GalandConfig cfg = GalandConfig.get();
        // Age in fractional ticks, so time-based motion stays smooth between ticks.
        float age = e.tickCount + pt;
        Vec3 ePos = e.getPosition(pt);
        // Geometry is built around the entity as origin, so the camera is expressed relative to
        // the entity's interpolated position.
        Vec3 cam = this.entityRenderDispatcher.camera.getPosition().subtract(ePos);

        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        float h = e.getBbHeight();
        int action = e.action();
        float aa = e.actionAge(pt);
        boolean ls = e.leftSwing();

        // ---- gather animation state --------------------------------------
        float cycle = net.minecraft.util.Mth.clamp(e.walkAnimation.speed(pt) * 1.6f, 0f, 1f);
        float walkPos = e.walkAnimation.position(pt) * 0.32f;
        // hurt falls from about 1 at the moment of the hit down to 0. The hurtDuration > 0 check
        // keeps the division from ever being by zero.
        float hurt = (e.hurtTime > 0 && e.hurtDuration > 0)
                ? net.minecraft.util.Mth.clamp((e.hurtTime - pt) / (float) e.hurtDuration, 0f, 1f) : 0f;
        float lit = brightness(e, pt, packedLight);
        float alpha = 1.0f;
        float deathT = 0f;
        // The death fade spans 20 ticks. For example, deathTime 10 with pt 0 gives deathT 0.5 and
        // alpha 0.5.
        if (e.deathTime > 0) {
            deathT = net.minecraft.util.Mth.clamp((e.deathTime + pt) / 20f, 0f, 1f);
            alpha = 1f - deathT;
        }

        // The Frame holds the values that stay fixed for this frame, so trail can rebuild poses at
        // other action ages with the same walk, hurt and light inputs.
        Frame fr = new Frame(e, pt, cycle, walkPos, hurt, lit, deathT);
        VFXHelper.Firing.GalandPose pose2 = pose(fr, action, aa);
        Vec3 facing = facing(bodyYaw, action, aa, ls);
        // Seeding from the entity id keeps the effect randomness stable across frames for each
        // entity.
        long seed = e.getId();
        // Taken from the pose rather than the entity flag, because during action 7 the pose ramps
        // over from 0 to 1.
        float over = pose2.over();

        VFXHelper.Layers lay = new VFXHelper.Layers();
        VFXHelper.Firing.galand(lay, null, cam, Vec3.ZERO, facing, age, h, pose2, alpha, seed);
        // Multiplier used to scale the whirl and scatter radii and the stab offsets while the
        // entity is over.
        double reach = e.over() ? cfg.overRangeMultiplier : 1.0;

        // ---- action layers -----------------------------------------------
        switch (action) {
            case 1 -> {
                trail(lay, cam, fr, action, aa, 6, 15, bodyYaw, ls, age, h, over, false);
            }
            case 2 -> {
                trail(lay, cam, fr, action, aa, 8, 16, bodyYaw, ls, age, h, over, true);
            }
            case 3 -> {
                trail(lay, cam, fr, action, aa, 19, 27, bodyYaw, ls, age, h, over, false);
                // The fissure starts at tick 24, the same tick the pose in action 3 uses as its
                // strike release. Its age is therefore counted from 24.
                if (aa >= 24f) {
                    Vec3 to = e.point().subtract(ePos);
                    Vec3 dir = new Vec3(to.x, 0, to.z);
                    // The target offset is flattened to horizontal. The fissure is skipped when
                    // the target is within 0.01 blocks horizontally, because normalizing would be
                    // unstable there.
                    if (dir.lengthSqr() > 1.0e-4) {
                        Vec3 u = dir.normalize();
                        double width = e.over() ? 1.6 : 1.0;
                        // The fissure starts just outside the body: half the bounding width plus
                        // 1.5 blocks along the horizontal direction to the target.
                        Vec3 start = u.scale(e.getBbWidth() * 0.5 + 1.5);
                        VFXHelper.Firing.galandFissure(lay, null, cam, start,
                                new Vec3(to.x, 0, to.z),
                                aa - 24f,
                                (float) cfg.bassariSpeed, (float) width, over,
                                e.level(), ePos, seed);
                    }
                }
            }
            case 4 -> {
                trail(lay, cam, fr, action, aa, 8, 48, bodyYaw, ls, age, h, over, false);
                // The whirl's own age begins at tick 8, when the spin has fully eased in. It lasts
                // 48.
                VFXHelper.Firing.galandWhirl(lay, null, cam, Vec3.ZERO, aa - 8f, 48f,
                        (float) (cfg.bunzaradanRadius * reach), h, over, e.level(), ePos, seed);
            }
            case 5 -> {
                // landAge is negative before landing. While airborne only the spear trail is
                // drawn; after landing the scatter effect runs on landing age instead.
                float la = e.landAge(pt);
                if (la < 0) {
                    trail(lay, cam, fr, action, aa, 25, 62, bodyYaw, ls, age, h, over, true);
                } else {
                    // The offsets are written into a fresh array, so the shared ZANBARAZAN_STABS
                    // table is never scaled in place.
                    double[][] offs = new double[GalandEntity.ZANBARAZAN_STABS.length][2];
                    for (int i = 0; i < offs.length; i++) {
                        offs[i][0] = GalandEntity.ZANBARAZAN_STABS[i][0] * reach;
                        offs[i][1] = GalandEntity.ZANBARAZAN_STABS[i][1] * reach;
                    }
                    Vec3 c = e.point().subtract(ePos);
                    VFXHelper.Firing.galandScatter(lay, null, cam, new Vec3(c.x, 0, c.z),
                            la, offs, 3f, 24f,
                            (float) (cfg.zanbarazanRadius * reach), over,
                            e.level(), ePos, seed);
                }
            }
            case 6 -> {
                // The truth effect's age starts at tick 14 and is anchored 0.8 blocks above the
                // entity's height.
                VFXHelper.Firing.galandTruth(lay, null, cam, Vec3.ZERO,
                        new Vec3(0, h + 0.8, 0), aa - 14f, (float) cfg.truthRadius, seed);
            }
            case 7 -> {
                // Intensity eases from 0 to 0.4 over 32 ticks, then jumps to 1. The boom then
                // fades from 1 to 0 over 14 ticks; for example, aa 39 gives boom 1 − 7/14 = 0.5.
                float intense = aa < 32f
                        ? 0.4f * ease(aa / 32f) : 1f;
                float boom = aa >= 32f
                        ? 1f - net.minecraft.util.Mth.clamp((aa - 32f) / 14f, 0f, 1f) : 0f;
                VFXHelper.Firing.galandOverAura(lay, null, cam, Vec3.ZERO, h, age,
                        intense, boom, e.level(), ePos, seed);
            }
            case 8 -> {
                // The full swing always draws its trail at over 1. The swing effect's age counts
                // from tick 30.
                trail(lay, cam, fr, action, aa, 27, 35, bodyYaw, ls, age, h, 1f, false);
                VFXHelper.Firing.galandFullSwing(lay, null, cam, Vec3.ZERO,
                        aa - 30f, (float) cfg.fullSwingRadius, h, e.level(), ePos, seed);
            }
            case 10 -> {
                VFXHelper.Firing.galandStoneDust(lay, null, cam, Vec3.ZERO, h, aa, seed);
            }
            default -> {}
        }
        // over aura on top of every other action
        if (e.over() && action != 7) {
            VFXHelper.Firing.galandOverAura(lay, null, cam, Vec3.ZERO, h, age, alpha, 0, e.level(), ePos, seed);
        }

        // All collected layers are emitted with the current pose matrix before super.render, which
        // handles the name tag.
        lay.emit(buffers, pose.last().pose());
        super.render(e, entityYaw, pt, pose, buffers, packedLight);
    }

    // =======================================================================
    // per-frame snapshot
    // =======================================================================
    private record Frame(GalandEntity e, float pt, float cycle, float walkPos,
                         float hurt, float lit, float deathT) {}

    // =======================================================================
    // weapon trails — sampled live backwards from the current pose
    // =======================================================================
    private void trail(VFXHelper.Layers lay, Vec3 cam, Frame fr, int action, float aa,
                       float fromAge, float toAge, float bodyYaw, boolean ls,
                       float age, float h, float over, boolean spearFront) {
        // Trails only exist from fromAge until 6 ticks past toAge. Across those 6 ticks decay
        // falls linearly; for example, aa = toAge + 3 gives decay 0.5.
        if (aa < fromAge || aa > toAge + 6) return;
        float decay = aa > toAge ? 1f - (aa - toAge) / 6f : 1f;
        Vec3[] pts = new Vec3[TRAIL];
        Vec3[] edges = new Vec3[TRAIL];
        int n = 0;
        // Samples step back 0.6 ticks each and stop at fromAge, so the trail never shows poses
        // from before its window. Because aa ≥ fromAge here, the first sample is always kept, so n
        // is at least 1.
        for (int i = 0; i < TRAIL; i++) {
            float a = aa - i * TRAIL_STEP;
            if (a < fromAge) break;
            Vec3 f = facing(bodyYaw, action, a, ls);
            // The trail's own time also steps back, keeping any age-driven motion in the weapon
            // geometry consistent with the resampled pose.
            Vec3[] g = VFXHelper.Firing.galandHalberd(Vec3.ZERO, f, age - i * TRAIL_STEP, h, pose(fr, action, a));
            Vec3 tip = spearFront ? g[1] : g[2];
            Vec3 edge = g[0];
            pts[n] = tip;
            // The second ribbon edge sits 12% of the way from the tip toward g[0], which sets the
            // width of the trail strip.
            edges[n] = tip.add(edge.subtract(tip).scale(0.12));
            n++;
        }
        // copyOf trims both arrays to the n samples actually filled.
        VFXHelper.Firing.galandTrail(lay, null, cam, Arrays.copyOf(pts, n), Arrays.copyOf(edges, n), decay, over);
    }

    // =======================================================================
    // pose builder
    // =======================================================================
    private static VFXHelper.Firing.GalandPose pose(Frame fr, int action, float aa) {
        GalandEntity e = fr.e();
        float age = e.tickCount + fr.pt();
        float over = e.over() ? 1f : 0f;
        float stone = e.stone() ? 1f : 0f;
        float alive = 1f - stone;
        // A stone entity ignores walk speed entirely, which zeroes swing and the walk-driven
        // weight.
        float walk = stone > 0.5f ? 0f : fr.cycle();
        float swing = Mth.sin(fr.walkPos() * 2f) * walk;

        // defaults: calm idle with breathing
        float weight = 0.07f * walk;
        // Slow sine terms give idle breathing. Multiplying by alive freezes them when stone.
        float headPitch = (-0.05f * swing + 0.03f * Mth.sin(age * 0.037f)) * alive;
        float blend = 0f;
        // stab defaults to −1 and is set to a value between 0 and 1 only in the landed branch of
        // action 5.
        float raise = 0f, strike = 0f, thrust = 0f, sweep = 0f, stab = -1f;
        float roar = 0f, planted = 0f;
        float pPitch = REST_PITCH + (0.05f * Mth.sin(age * 0.045f) * (1f - walk) + 0.07f * swing) * alive;
        float pYaw = REST_YAW + 0.03f * Mth.sin(age * 0.031f) * alive;

        switch (action) {
            case 1 -> {
                float dir = e.leftSwing() ? -1 : 1;
                // Phases of action 1 in ticks: wind-up 0–7, hit eased over 7–12, settle 14–22. For
                // example, aa 3.5 gives wind = ease(0.5) = 0.5.
                float wind = ease(aa / 7f), hit = ease((aa - 7f) / 5f), settle = ease((aa - 14f) / 8f);
                float sw = overshoot((aa - 7f) / 7f);
                // The local ease is a fade multiplier that drops to 0 as settle completes. It does
                // not interfere with calls to ease(), because variables and methods have separate
                // namespaces.
                float ease = 1f - settle;
                float start = dir * 1.9f, end = -dir * 1.6f;
                if (aa < 7f) {
                    // angleLerp keeps the yaw on the short arc when swinging from rest to the
                    // start angle offset by π.
                    pYaw = angleLerp(REST_YAW, start - Mth.PI, wind);
                    pPitch = Mth.lerp(wind, REST_PITCH, 0.15f);
                } else if (aa < 14f) {
                    pYaw = Mth.lerp(sw, start, end) - Mth.PI;
                    pPitch = Mth.lerp(hit, 0.15f, -0.05f);
                } else {
                    pYaw = angleLerp(end - Mth.PI, REST_YAW, settle);
                    pPitch = Mth.lerp(settle, -0.05f, REST_PITCH);
                }
                sweep = wind * (1f - hit);
                thrust = 0.8f * hit * ease;
                weight = Mth.lerp(hit, -0.12f * wind, 0.26f) * ease;
                blend = (0.18f * wind + 0.32f * hit) * ease;
                headPitch = (0.16f * hit - 0.10f * wind * (1f - hit)) * ease;
            }
            case 2 -> {
                float lunge = 8f;
                float draw = ease(aa / lunge);
                // The drive starts at tick 8 and overshoots past 1 over 4 ticks. driven caps that
                // value at 1 for the terms that must not exceed it.
                float drive = aa < lunge ? 0f : overshoot((aa - lunge) / 4f);
                float driven = Math.min(1f, drive);
                // Recovery starts at tick 17 (8 + 7 + 2) and takes 8 ticks.
                float back = ease((aa - (lunge + 7f + 2f)) / 8f);
                float ease = 1f - back;
                thrust = Mth.clamp(0.1f * draw + drive, 0f, 1f) * ease;
                raise = 0.25f * draw * (1f - driven);
                float level = Math.min(1f, draw * 1.5f) * ease;
                // The level weapon pitch aims at 60% of the entity's aim pitch, converted from
                // degrees and negated.
                pPitch = Mth.lerp(level, REST_PITCH, -e.aimPitch() * Mth.DEG_TO_RAD * 0.6f);
                pYaw = Mth.lerp(level, REST_YAW, 0f);
                weight = Mth.lerp(driven, -0.16f * draw, 0.34f * drive) * ease;
                blend = (0.35f * draw + 0.15f * driven) * ease;
                headPitch = (0.12f * driven - 0.08f * draw * (1f - driven)) * ease;
            }
            case 3 -> {
                int rel = 24;
                // Phases of action 3: brace 0–20, drive 20–25, return from 36 over 10 ticks.
                float brace = ease(aa / (rel - 4f)), drive = ease((aa - (rel - 4f)) / 5f),
                      hold = ease((aa - (rel + 12f)) / 10f);
                float ease = 1f - hold;
                // A damped oscillation after tick 24 adds a small recoil to weight; it decays to
                // about e^-3.5 ≈ 3% by tick 34.
                float recoil = aa >= rel ? (float) Math.exp(-(aa - rel) * 0.35f) * Mth.sin((aa - rel) * 2.4f) : 0f;
                raise = brace * (1f - drive);
                strike = drive * ease;
                if (aa < rel - 4f) {
                    pPitch = Mth.lerp(brace, REST_PITCH, -1.25f);
                } else if (aa < rel + 12f) {
                    // During the drive the pitch sweeps from −1.25 down to −3.84 radians, carrying
                    // the weapon over in a downward strike.
                    pPitch = Mth.lerp(drive, -1.25f, -3.84f);
                } else {
                    pPitch = Mth.lerp(hold, -3.84f, REST_PITCH);
                }
                pYaw = Mth.lerp(brace * ease, REST_YAW, 0f);
                weight = -0.24f * brace * (1f - drive) + 0.42f * drive * ease + 0.05f * recoil;
                blend = 0.12f * brace * (1f - drive) + 0.55f * drive * ease;
                headPitch = -0.32f * brace * (1f - drive) + 0.30f * drive * ease;
            }
            case 4 -> {
                // The spin eases in over 0–8 and winds down over 48–56, matching the whirl
                // effect's window.
                float spin = ease(aa / 8f), wind = ease((aa - 48f) / 8f);
                float ease = 1f - wind;
                sweep = spin * ease;
                pPitch = Mth.lerp(sweep, REST_PITCH, 0f);
                pYaw = angleLerp(REST_YAW, -Mth.HALF_PI, sweep);
                blend = sweep * (0.30f + 0.08f * Mth.sin(aa * 0.9f));
                weight = 0.14f * sweep;
                headPitch = 0.10f * sweep;
            }
            case 5 -> {
                float la = e.landAge(fr.pt());
                if (la < 0) {
                    float poke = ease(aa / 6f);
                    raise = poke;
                    blend = aa < 6f ? 0.65f * poke : 0.30f;
                    pPitch = Mth.lerp(poke, REST_PITCH, -1.45f);
                    pYaw = Mth.lerp(poke, REST_YAW, 0f);
                    weight = aa > 22f ? 0.32f : -0.12f * poke;
                    headPitch = aa > 22f ? 0.35f : -0.15f * poke;
                } else {
                    // Landed stabbing uses one full cosine cycle every 3 ticks. For example, la 0
                    // gives stab 1 and la 1.5 gives 0.
                    int total = GalandEntity.ZANBARAZAN_STABS.length;
                    // one stab cycle per 3 ticks, then a ramp back up
                    float jabs = total * 3f;
                    if (la < jabs + 1f) {
                        stab = 0.5f + 0.5f * Mth.cos(la * Mth.TWO_PI / 3f);
                    } else if (la < 24f) {
                        // After the jabs, stab ramps back to 1 by tick 24. Math.max(1, …) keeps
                        // the divisor at least 1 even when the jab phase reaches or passes tick
                        // 23.
                        stab = 1f - ease((la - jabs - 1f) / Math.max(1f, 24f - jabs - 1f));
                    } else {
                        stab = 1f;
                    }
                    // slam decays as e^(−0.3·la): 1 at landing and about 0.5 after 2.3 ticks.
                    float slam = (float) Math.exp(-la * 0.30f);
                    pPitch = -1.45f;
                    pYaw = 0f;
                    blend = 0.45f + 0.20f * slam;
                    weight = 0.30f + 0.05f * stab;
                    headPitch = 0.35f + 0.05f * stab;
                }
            }
            case 6 -> {
                // out rises over 0–10 and falls over 28–36.
                float out = ease(aa / 10f) * (1f - ease((aa - 28f) / 8f));
                planted = out;
                headPitch = -0.25f * out;
                weight = -0.10f * out;
            }
            case 7 -> {
                float gather = ease(aa / 32f);
                float strike2 = ease((aa - 32f) / 6f) * (1f - ease((aa - 50f) / 10f));
                float quake = 0.025f * Mth.sin(aa * 3.1f) * gather * (1f - strike2);
                blend = 0.60f * gather * (1f - strike2);
                roar = strike2;
                headPitch = -0.45f * strike2 + 0.20f * gather * (1f - strike2) + quake;
                weight = -0.25f * strike2 + 0.15f * gather * (1f - strike2) + quake;
                // Overrides the entity's over flag, so during action 7 the over look ramps in from
                // tick 32 to tick 40 instead of switching on at once.
                over = aa < 32f ? 0f : ease((aa - 32f) / 8f);
            }
            case 8 -> {
                float rise = ease(aa / 28f);
                float settle = ease((aa - 40f) / 16f);
                float stagger = aa >= 30f
                        ? (float) Math.exp(-(aa - 30f) * 0.2f) * Mth.sin((aa - 30f) * 1.5f) : 0f;
                float ease = 1f - settle;
                sweep = rise * ease;
                pPitch = Mth.lerp(sweep, REST_PITCH, 0f);
                pYaw = angleLerp(REST_YAW, -Mth.HALF_PI, sweep);
                blend = 0.45f * rise * ease;
                weight = 0.20f * rise * ease + 0.06f * stagger;
                headPitch = 0.12f * rise * ease;
            }
            case 9 -> {
                weight = -0.15f + 0.07f * walk;
                headPitch = -0.20f;
            }
            case 10 -> {
                // Forces the stone look regardless of the entity flag.
                stone = 1f;
                planted = 0.6f;
                blend = 0.3f;
                weight = -0.10f;
                headPitch = -0.30f;
                pPitch = REST_PITCH;
                pYaw = REST_YAW;
            }
            default -> {}
        }

        // dying
        if (fr.deathT() > 0) {
            weight -= 0.4f * fr.deathT();
            headPitch -= 0.3f * fr.deathT();
        }

        // Ensures no negative blend reaches GalandPose.
        blend = Math.max(0f, blend);
        return new VFXHelper.Firing.GalandPose(walk, fr.walkPos(), weight, headPitch, raise, strike,
                thrust, sweep, stab, roar, planted, blend, pPitch, pYaw, over,
                stone, fr.hurt(), fr.lit());
    }

    private static Vec3 facing(float bodyYaw, int action, float aa, boolean ls) {
        float offset = 0f;
        switch (action) {
            case 1 -> {
                float d = ls ? -1 : 1;
                // Yaw offset for action 1: +0.45 on the wind-up, −0.95 on the hit, +0.5 on the
                // settle. These sum to 0 by tick 22, so facing returns to body yaw.
                offset = d * (0.45f * ease(aa / 7f) - 0.95f * ease((aa - 7f) / 5f) + 0.5f * ease((aa - 14f) / 8f));
            }
            case 4 -> {
                int total = 40;
                float t = Mth.clamp(aa, 8, 48f);
                // Six full turns spread over ticks 8–48. For example, aa 28 gives 20 × 2π × 6 /
                // 40, which is three turns.
                offset = (t - 8f) * Mth.TWO_PI * 6f / (float) total;
            }
            case 8 -> {
                float rise = ease(aa / 28f), hit = ease((aa - 28f) / 6f);
                offset = -1.2f * rise * (1f - hit) + hit * Mth.TWO_PI; // full turn on the hit
            }
            default -> {}
        }
        // Pitch is 0, so the facing is always horizontal. The offset is converted to degrees to
        // match bodyYaw.
        return Vec3.directionFromRotation(0f, bodyYaw + offset * Mth.RAD_TO_DEG);
    }

    private static float angleLerp(float a, float b, float t) {
        // The difference is wrapped to the −180°..180° range so the lerp takes the shorter arc.
        // For example, from 0 toward 3π/2 it turns −90° rather than +270°.
        return a + Mth.wrapDegrees((b - a) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD * t;
    }

    private static float brightness(GalandEntity e, float pt, int packedLight) {
        // Outside a client level the light cannot be read, so full brightness is used.
        if (!(e.level() instanceof ClientLevel level)) return 1f;
        DimensionType dim = level.dimensionType();
        float blockL = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
        float skyL = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(pt);
        // Light is mapped into 0.42–1, so the entity never renders fully black.
        return 0.42f + 0.58f * Mth.clamp(Math.max(blockL, skyL), 0f, 1f);
    }

    /**
     * Smoothstep: the input is clamped to 0..1, and t 0.25 gives 0.15625. Negative arguments yield
     * 0, which is why phases can pass ages before their start.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Ease-out that overshoots past 1 before settling back. */
    private static float overshoot(float t) {
        // Maps 0 to 0 and 1 to 1 and peaks above 1 in between. For example, t 0.5 gives about
        // 1.088.
        t = Mth.clamp(t, 0f, 1f) - 1f;
        return 1f + t * t * (2.70158f * t + 1.70158f);
    }
}
