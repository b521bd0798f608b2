/*
 * Draws the lich with no mesh of its own: each frame turns the entity's action id and action age
 * into a set of pose scalars, then fills one VFX layer set with the body, the circling skulls and
 * the effect of the current action, and emits it once. Every position is made relative to the
 * entity, and the camera is moved into that same space. The cull check grows the visible box by
 * the reach of the active action. The ease helper shapes nearly every ramp, and brightness turns
 * packed light into a tint factor.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.LichOfGehennaConfig;
import com.github.ixrotro.trnightmare.entity.gehenna.LichOfGehennaEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Lich of Gehenna and its action effects entirely through {@link VFXHelper.Firing}.
 */
public class LichOfGehennaRenderer extends EntityRenderer<LichOfGehennaEntity> {

    public LichOfGehennaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.9f;
    }

    @Override
    public boolean shouldRender(LichOfGehennaEntity e, Frustum frustum, double x, double y, double z) {
        // The entity's own distance test runs first, so the frustum check below only widens
        // culling and never overrides it.
        if (!e.shouldRender(x, y, z)) return false;
        // Inflate the cull volume to the reach of the active effect so it is not clipped at the screen edge.
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();
        // Reach is in blocks. For example, action 4 grows the box by 36 on every side, while
        // actions 5 and 9 use the configured curse and knell radii.
        double reach = switch (e.action()) {
            case 4, 8 -> 36;
            case 5 -> cfg.curseRadius;
            case 7 -> 26;
            case 9 -> cfg.knellRadius;
            default -> 6;
        };
        return frustum.isVisible(e.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(LichOfGehennaEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(LichOfGehennaEntity e, float yaw, float pt,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Time in ticks with the partial tick added drives the idle jaw, the skull orbits and the
        // effect animation.
        float time = e.tickCount + pt;
        Vec3 pos = e.getPosition(pt);
        // Effects are positioned relative to the entity; the camera is passed in the same space.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(pos);

        // rotLerp handles wrap-around at 360°, and a zero pitch keeps forward horizontal.
        float bodyYaw = Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
        float h = e.getBbHeight();

        int action = e.action();
        float age = e.actionAge(pt);
        int phase = e.phase();
        LichOfGehennaConfig cfg = LichOfGehennaConfig.get();

        // --- Body pose per action ------------------------------------------------------
        float hover = 0f;
        float cast = 0f;
        float point = 0f;
        // Only action 3 sets swing, to a value in [0, 1]; every other action keeps -1.
        float swing = -1f;
        float spread = 0f;
        float jaw = 0.1f + 0.08f * Mth.sin(time * 0.07f);   // idle jaw motion
        float headPitch = 0f;
        float lean = 0f;
        int skullsGone = 0;
        Vec3 bodyOffset = Vec3.ZERO;

        // Each case shapes the pose scalars from the action age in ticks. In case 1 the body
        // starts 0.9 of its height underground and rises over 52 ticks. The roar ramps in from 52
        // to 60, holds, and fades between 66 and 76.
        switch (action) {
            case 1 -> {
                // Rises out of the ground, then roars.
                float rise = ease(age / 52f);
                bodyOffset = new Vec3(0, -(1f - rise) * h * 0.9, 0);
                float roar = Mth.clamp((age - 52f) / 8f, 0f, 1f)
                    * (1f - ease((age - 76f + 10f) / 10f));
                cast = Math.max(0.6f * (1f - rise), roar);
                jaw = Math.max(jaw, roar);
                headPitch = -0.35f * roar;
                // The circling skulls stay hidden until the rise is 90% done.
                skullsGone = rise < 0.9f ? 3 : 0;
            }
            case 2 -> {
                // This sine curve peaks at age 30 and returns to zero at 60, which lines up with
                // the blast that case 2 starts at age - 30 below.
                float k = Mth.sin(Mth.clamp(age / 60f, 0f, 1f) * Mth.PI);
                spread = k;
                jaw = Math.max(jaw, k);
                headPitch = -0.4f * k;
                lean = -0.12f * k;
                hover = 0.4f * k;
            }
            case 3 -> {
                swing = Mth.clamp(age / 24f, 0f, 1f);
                lean = 0.18f * Mth.sin(swing * Mth.PI);
                jaw = Math.max(jaw, 0.5f * Mth.sin(swing * Mth.PI));
            }
            case 4 -> {
                // Pointing eases in over 6 ticks and out between 38 and 46.
                point = ease(age / 6f) * (1f - ease((age - 46f + 8f) / 8f));
                // Skulls leave one by one as they are launched.
                for (int i = 0; i < 3; i++) {
                    // Skulls leave at ages 10, 18 and 26, the same launch times used for the
                    // flights below. At age 20, for example, two are gone.
                    if (age >= 10 + i * 8) skullsGone = i + 1;
                }
                jaw = Math.max(jaw, 0.4f * point);
            }
            case 5 -> {
                // For the first 20 ticks k rises and drives cast. After that it falls from 1 at
                // age 26 to 0 at 38 and drives spread instead.
                float k = age < 20f ? ease(age / 20f) : 1f - ease((age - 20f - 6f) / 12f);
                cast = age < 20f ? k : 0f;
                spread = age < 20f ? 0f : k;
                jaw = Math.max(jaw, k);
                headPitch = -0.2f * k;
            }
            case 6 -> {
                float k = Mth.sin(Mth.clamp(age / 52f, 0f, 1f) * Mth.PI);
                cast = k;
                headPitch = -0.3f * k;
                jaw = Math.max(jaw, 0.7f * k);
            }
            case 7 -> {
                point = ease(age / 8f) * (1f - ease((age - 72f + 8f) / 8f));
                jaw = Math.max(jaw, 0.6f * point);
                lean = -0.06f * point;
            }
            case 8 -> {
                // Cast builds over 34 ticks and collapses over the next 6. Spread follows the
                // collapse and fades out between 46 and 56.
                float up = ease(age / 34f);
                float down = ease((age - 34f) / 6f);
                cast = up * (1f - down);
                spread = down * (1f - ease((age - 56f + 10f) / 10f));
                lean = 0.15f * spread;
                jaw = Math.max(jaw, cast);
            }
            case 9 -> {
                // This ramp eases in over 14 ticks and eases out between 60 and 74.
                float k = ease(age / 14f) * (1f - ease((age - 54f - 6f) / 14f));
                spread = k;
                headPitch = -0.5f * k;
                jaw = Math.max(jaw, k);
                hover = 0.6f * k;
            }
            default -> { }
        }

        // hurtTime counts down, so flinch is 1 just after a hit and falls to 0. The hurtDuration
        // check keeps the division from dividing by zero.
        float flinch = e.hurtTime > 0 && e.hurtDuration > 0
            ? Mth.clamp((e.hurtTime - pt) / e.hurtDuration, 0f, 1f) : 0f;

        float fade = 1f;
        float deathDissolve = 0f;
        if (e.deathTime > 0) {
            // dying reaches 1 after 90 ticks. Fade begins at 45 ticks and reaches 0 at 90, while
            // the ease(dying * 2) terms finish by 45.
            float dying = Mth.clamp((e.deathTime + pt) / 90f, 0f, 1f);
            fade = 1f - VFXHelper.MathHelper.smoothstep(0.50f, 1.00f, dying);
            deathDissolve = dying;
            // Arms open, head tilts back and the jaw opens while the body dissolves.
            spread = Math.max(spread, 0.6f * ease(dying * 2f));
            headPitch -= 0.5f * ease(dying * 2f);
            jaw = Math.max(jaw, 0.8f);
            skullsGone = 3;
        }
        // Phase 1 gives 0, phase 2 gives 0.5, and phase 3 or higher gives 1.
        float emberChase = phase >= 3 ? 1f : phase == 2 ? 0.5f : 0f;

        VFXHelper.Firing.LichPose lichPose = new VFXHelper.Firing.LichPose(hover, cast, point, swing,
            spread, jaw, headPitch, lean, emberChase, deathDissolve, flinch, brightness(e, pt, packedLight));
        // The entity id gives the same seed on every frame. Each skull, mark and pillar adds its
        // index so that they differ from one another.
        long seed = e.getId();
        float bright = brightness(e, pt, packedLight);

        // --- Body and circling skulls -------------------------------------------------
        VFXHelper.Layers layers = new VFXHelper.Layers();

        VFXHelper.Firing.lichOfGehenna(layers, null, cam, bodyOffset,
            forward, time, h, lichPose, fade, seed);

        // Starting at skullsGone skips skulls that are launched or hidden; with 3 gone, none are
        // drawn.
        for (int i = skullsGone; i < 3; i++) {
            Vec3 at = LichOfGehennaEntity.familiar(bodyOffset, time, i, h);
            // The heading is the orbit step one tick ahead plus 1.5 times forward, so the skulls
            // lean toward the lich's front.
            Vec3 to = LichOfGehennaEntity.familiar(bodyOffset, time + 1f, i, h)
                .subtract(at).normalize().add(forward.scale(1.5));
            float bob = 0.2f + 0.2f * Mth.sin(time * 0.2f + i);
            VFXHelper.Firing.gehennaSkull(layers, null, cam, at, to, time,
                0.55, bob, fade, bright);
        }

        // --- Action effects (ground is the floor below, relative to the entity) --------
        Vec3 ground = new Vec3(0, e.floorBelow(pos.x, pos.y + 0.5, pos.z) - pos.y, 0);
        Vec3 hand = VFXHelper.Firing.lichHeart(bodyOffset, forward, time, h, lichPose);
        Vec3 tip = VFXHelper.Firing.lichStaffTip(bodyOffset, forward, time, h, lichPose);
        Vec3 mark = e.mark().subtract(pos);

        switch (action) {
            case 1 -> VFXHelper.Firing.gehennaEmerge(layers, null, cam, ground, age, 52f, seed);
            case 2 -> VFXHelper.Firing.gehennaBlast(layers, null, cam, hand, age - 30f, 10f, seed);
            case 4 -> {
                for (int i = 0; i < 3; i++) {
                    // Each skull flies for 8 ticks and then bursts. Skull 0 flies from age 10 to
                    // 18, then its blast runs with age flight - 8.
                    float launch = 10 + i * 8;
                    float flight = age - launch;
                    if (flight >= 0 && flight < 8f) {
                        // Skull arcs from its circling spot to the mark, then bursts.
                        float x_ = flight / 8f;
                        // Sampling the orbit at time - flight fixes the start point at the launch
                        // moment, so the arc does not move while the skull flies.
                        Vec3 from = LichOfGehennaEntity.familiar(bodyOffset,
                            time - flight, i, h);
                        Vec3 control = from.lerp(mark, 0.5).add(0, 2.5, 0);
                        Vec3 here = VFXHelper.MathHelper.quadraticBezier(from, control, mark, x_);
                        // A second point 0.05 further along the curve, capped at 1, gives the
                        // flight direction.
                        Vec3 on = VFXHelper.MathHelper.quadraticBezier(from, control, mark,
                            Math.min(1.0, x_ + 0.05));
                        VFXHelper.Firing.gehennaSkull(layers, null, cam, here,
                            on.subtract(here), time, 0.6, 1f, 1f, bright);
                    } else if (flight >= 8f) {
                        VFXHelper.Firing.gehennaBlast(layers, null, cam, mark,
                            flight - 8f, (float) cfg.skullRadius, seed + i);
                    }
                }
            }
            case 5 -> {
                List<Vec3> eyes = new ArrayList<>();
                if (age >= 20f) {
                    // The box query can return entities in its corners beyond the radius, so the
                    // exact distance test follows. At most 12 eyes are gathered, and wither
                    // skeletons are left out.
                    for (Entity hostile : e.level().getEntities(e,
                            e.getBoundingBox().inflate(cfg.curseRadius),
                            e::hostileTo)) {
                        if (eyes.size() >= 12) break;
                        if (hostile.distanceTo(e) <= cfg.curseRadius
                                && hostile instanceof LivingEntity le && !(hostile instanceof WitherSkeleton)) {
                            eyes.add(le.getPosition(pt).add(
                                0, le.getBbHeight() * 0.5, 0).subtract(pos));
                        }
                    }
                }
                VFXHelper.Firing.gehennaCurse(layers, null, cam, ground, hand,
                    eyes.toArray(Vec3[]::new), age, 20f,
                    (float) cfg.curseRadius, seed);
            }
            case 6 -> {
                Vec3[] marks = e.marks();
                for (int i = 0; i < marks.length; i++) {
                    VFXHelper.Firing.gehennaRaise(layers, null, cam,
                        marks[i].subtract(pos), age, 28f, seed + i);
                }
            }
            case 7 -> {
                // The beam grows between ages 6 and 12 and shrinks between 66 and 72.
                float length = Mth.clamp((age - 10f + 4f) / 6f, 0f, 1f)
                    * (1f - ease((age - 72f + 6f) / 6f));
                VFXHelper.Firing.gehennaDrain(layers, null, cam, mark, tip, time, length, seed);
            }
            case 8 -> {
                Vec3[] pillars = e.marks();
                for (int i = 0; i < pillars.length; i++) {
                    // Pillars start 12 ticks into the action, one per mark, each made relative to
                    // the entity.
                    VFXHelper.Firing.gehennaPillar(layers, null, cam,
                        pillars[i].subtract(pos), age - 12f, 22f,
                        (float) cfg.pillarRadius, seed + i);
                }
            }
            // The knell rises from head height and reaches the ground offset.
            case 9 -> VFXHelper.Firing.gehennaKnell(layers, null, cam, new Vec3(0, h, 0), ground, age, 54f,
                (float) cfg.knellRadius, seed);
            default -> { }
        }

        // All layers are built before this single emit under the current pose matrix.
        layers.emit(buffers, pose.last().pose());

        // The base renderer draws what it adds on top, such as the name tag.
        super.render(e, yaw, pt, pose, buffers, packedLight);
    }

    /** Brightness from the packed light, mimicking vanilla lighting, with a floor of 0.45. */
    private static float brightness(LichOfGehennaEntity e, float pt, int packedLight) {
        // Outside a client level the factor is full brightness.
        if (!(e.level() instanceof ClientLevel level)) return 1f;
        DimensionType dim = level.dimensionType();
        float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
        float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight))
            * level.getSkyDarken(pt);
        // Sky light is dimmed by getSkyDarken before taking the larger of the two. The result maps
        // [0, 1] onto [0.45, 1], so total darkness still gives 0.45.
        return 0.45f + 0.55f * Mth.clamp(Math.max(block, sky), 0f, 1f);
    }

    /** Smoothstep of x clamped to [0, 1]. */
    private static float ease(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // For example, x = 0.5 gives 0.5 and x = 0.25 gives 0.15625. Inputs outside [0, 1] are
        // clamped to 0 or 1 first.
        return t * t * (3f - 2f * t);
    }
}
