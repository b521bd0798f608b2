/*
 * Renders the dragon-form boss as a procedural body with effects, and falls back to the humanoid
 * player model in every other case. `render` reads the boss's current action and its age in ticks,
 * then turns them into pose values such as jaw, glow, flap, wing fold, strikes and rear-up. It
 * then draws the body and any effects tied to that action into one `Layers` collection, which is
 * emitted once at the end. All positions are taken relative to the interpolated entity position,
 * and the camera is expressed in that same frame. `variant` plus the boss's look offset chooses
 * the look, and `variant` alone chooses the storm style.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for the winged-dragon bosses. In dragon form the body is drawn as a procedural,
 * animated dragon through {@link VFXHelper.Firing}, from the entity's spine points, basis and
 * head direction; otherwise the humanoid model renders. {@code variant} is the base look (offset
 * by the boss's own look offset) and picks the storm style.
 */
public class WingedDragonBossRenderer extends HumanoidMobRenderer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    /**
     * Texture for any entity that is not a sentient boss.
     */
    private static final ResourceLocation FALLBACK =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    /**
     * Lifetime of each wing gust in ticks; a gust is drawn only while 0 ≤ ticks since emission ≤
     * 20.
     */
    private static final float GUST_LIFE = 20f;

    /**
     * Base look index; a value of 1 also switches the storm to the blizzard style.
     */
    private final int variant;

    public WingedDragonBossRenderer(EntityRendererProvider.Context context, int variant) {
        // The 0.5 shadow radius applies to the humanoid form; `getShadowRadius` replaces it in
        // dragon form.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.variant = variant;
    }

    /**
     * Factory for renderer registration that captures the variant in the lambda.
     */
    public static EntityRendererProvider<PlayerLikeEntity> of(int variant) {
        return context -> new WingedDragonBossRenderer(context, variant);
    }

    @Override
    public ResourceLocation getTextureLocation(PlayerLikeEntity entity) {
        return entity instanceof AbstractTrNightmareSentientBossEntity boss
                ? boss.sentientBossTexture() : FALLBACK;
    }

    @Override
    public boolean shouldRender(PlayerLikeEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The procedural dragon reaches far outside the hitbox, so the frustum test uses the box
        // grown by 56 blocks, while the entity's own `shouldRender` still decides distance
        // visibility.
        if (entity instanceof AbstractTrWingedDragonBossEntity boss && boss.dragon()) {
            return entity.shouldRender(camX, camY, camZ)
                    && frustum.isVisible(entity.getBoundingBox().inflate(56.0));
        }
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    @Override
    protected float getShadowRadius(PlayerLikeEntity entity) {
        if (entity instanceof AbstractTrWingedDragonBossEntity boss && boss.dragon()) {
            // Shadow grows with entity scale, e.g. scale 2 gives 5.2.
            return 2.6f * entity.getScale();
        }
        return super.getShadowRadius(entity);
    }

    /** Blizzard for variant 1, black storm for every other variant. */
    private void storm(VFXHelper.Layers layers, Vec3 cam, float age, float radius, float active,
                       boolean big, long seed) {
        if (variant == 1) {
            VFXHelper.Firing.blizzard(layers, null, cam, age, radius, active, seed);
        } else {
            VFXHelper.Firing.blackStorm(layers, null, cam, age, radius, active, big, seed);
        }
    }

    @Override
    public void render(PlayerLikeEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Only a winged-dragon boss in dragon form takes the procedural path; everything else
        // renders as the humanoid model.
        if (!(entity instanceof AbstractTrWingedDragonBossEntity boss) || !boss.dragon()) {
            super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
            return;
        }

        int action = boss.action();
        int look = variant + boss.lookOffset();
        // `age` counts ticks within the current action and times every phase below, while `time`
        // is total ticks alive and drives idle oscillation.
        float age = boss.actionAge(partialTick);
        float time = entity.tickCount + partialTick;
        Vec3 root = entity.getPosition(partialTick);                     // interpolated world position
        // Camera position relative to `root`, the same frame as the relative spine points.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(root);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Seeding by entity id keeps each boss's random effect detail stable from frame to frame.
        long seed = entity.getId();
        double scale = entity.getScale();

        // Opening storm: for the first 28 ticks the humanoid form renders inside a growing storm,
        // before the dragon appears.
        if (action == 1 && age < 28f) {
            super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
            // Worked case: age 14 gives ease(0.5) = 0.5, so radius is 5.5 × scale and activity
            // 0.675, and the storm is not big because p ≤ 0.6; at age 28 p reaches 1 with radius 9
            // × scale, where the reveal burst later picks up.
            float p = ease(age / 28f);
            storm(layers, cam, time, (float) ((2.0 + 7.0 * p) * scale), 0.35f + 0.65f * p, p > 0.6f, seed);
            layers.emit(buffers, poseStack.last().pose());
            return;
        }
        // During the reveal the body grows in from 0 at age 28 to 1 at age 80; other actions
        // always use the full body.
        float emergence = action == 1
                ? ease((age - 28f) / 52f)
                : 1f;

        // Spine points arrive in world space and are shifted to be relative to `root`.
        Vec3[] spineWorld = boss.spine(partialTick);
        Vec3[] spine = new Vec3[spineWorld.length];
        for (int i = 0; i < spineWorld.length; i++) {
            spine[i] = spineWorld[i].subtract(root);
        }
        Vec3[] basis = boss.basis(partialTick);
        Vec3 head = boss.headDir(partialTick);
        float intensity = (float) boss.speed(partialTick);

        // Idle jaw drifts between 0.03 and 0.13 unless an action below overrides it.
        float jaw = 0.08f + 0.05f * Mth.sin(time * 0.05f);
        float jawGlow = 0f, grow = emergence;
        float flap = boss.flap(partialTick);
        float glide = 0f, talonReach = 0f, landing = 0f;
        float strikeL = 0f, strikeR = 0f, rearUp = 0f;
        float wingFold = 1f, powerBias = 1f;
        switch (action) {
            case 1 -> {
                jaw = 0.1f + 0.85f * (1f - emergence);   // wide open early, closing as the body grows in
                powerBias = 0.6f + 0.6f * emergence;
                wingFold = emergence;                    // wings spread as the body grows in
            }
            case 2 -> {
                // Inhale lasts 22 ticks and the beam lasts until age 66; the breath effect below
                // starts at that same age 22 and uses the 44-tick length.
                float windup = 22f;
                float hold = windup + 44f;
                if (age < windup) {                      // inhale: mouth parts, glow builds
                    float u = ease(age / windup);
                    jaw = 0.3f * u;
                    jawGlow = u;
                } else if (age < hold) {                 // the beam
                    jaw = 1f;
                    jawGlow = 0.6f;
                } else {                                 // settle
                    // Settling closes the jaw and fades the glow over the 10 ticks after age 66.
                    float u = 1f - ease((age - hold) / 10f);
                    jaw = u;
                    jawGlow = 0.4f * u;
                }
                powerBias = 0.8f;
            }
            case 3 -> {
                // Three wing beats of 16 ticks each, then the wings settle back
                float beats = 48f;
                // At age 9 the phase is −π/2, so −sin(phase) is 1 and the jaw peaks; each 16 ticks
                // adds 2π, which matches the gust emit times 9, 25 and 41 below.
                float phase = 6.2831855f * (age - 9f) / 16f - 1.5707964f;
                // Scripted beats are at full weight until age 48, then fade to 0 by age 60.
                float settle = age < beats ? 1f : 1f - ease((age - beats) / 12f);
                // Blends from the entity's own flap toward the scripted beat phase by `settle`.
                flap = Mth.lerp(settle, flap, phase);
                powerBias = 1f + 0.5f * settle;
                jaw = 0.25f + 0.5f * settle * Math.max(0f, -Mth.sin(phase));
            }
            case 4 -> {
                float rise = 14f;
                // Age 29 is the landing moment, and the impact effect below starts counting from
                // it.
                float hit = 29f;
                if (age < rise) {
                    talonReach = 0.3f * ease(age / rise);
                    jaw = 0.4f * ease(age / rise);
                    powerBias = 1.3f;
                } else if (age < hit) {                  // glide down onto the strike point
                    float u = ease((age - rise) / (hit - rise));
                    glide = u;
                    talonReach = 0.3f + 0.7f * u;
                    jaw = 0.4f + 0.6f * u;
                } else {                                 // landed: crouch, then recover
                    float landed = age - hit;
                    // Crouch holds at 1 for the first 12 landed ticks and reaches 0 by tick 22,
                    // e.g. 17 landed ticks gives ease(0.5) = 0.5.
                    float hold = 1f - ease((landed - 12f) / 10f);
                    landing = hold;
                    talonReach = hold * (1f - ease(landed / 6f)) * 0.6f;
                    powerBias = 0.4f + 0.9f * (1f - hold);
                    jaw = 0.7f * (1f - ease(landed / 14f)) + 0.08f;
                    if (hold > 0f) {
                        // While crouched, the flap is pulled toward a fixed wing angle in
                        // proportion to `hold`.
                        flap = Mth.lerp(hold, flap, 1.335177f);
                    }
                }
            }
            case 5 -> {
                // Alternating paws: a 5-tick raise, a 2-tick hold and a 7-tick recoil around each hit
                int[] hits = AbstractTrWingedDragonBossEntity.PUNCH_HITS;
                for (int i = 0; i < hits.length; i++) {
                    float d = age - hits[i];             // ticks from this strike
                    // Worked values: d = −2.5 gives 0.5 on the rise, d = 1 gives 1, and d = 5.5
                    // gives 1 − ease(0.5) = 0.5 on the recoil; the value is 0 before d = −5.
                    float raise = d < -5f ? 0f : (d < 0f ? ease((d + 5f) / 5f)
                            : (d < 2f ? 1f : 1f - ease((d - 2f) / 7f)));
                    // Even-indexed hits drive the right paw and odd ones the left; max keeps the
                    // stronger raise where strike windows overlap.
                    if (i % 2 == 0) strikeR = Math.max(strikeR, raise);
                    else strikeL = Math.max(strikeL, raise);
                }
                jaw = 0.2f + 0.4f * Math.max(strikeL, strikeR);
            }
            case 6 -> {
                float wind = 12f;
                float swept = wind + 18f;
                // u ramps over 0–12, holds until age 30, then fades by 42; the tail sweep below
                // begins at age 12 and lasts 18 ticks.
                float u = age < wind ? ease(age / wind)
                        : (age < swept ? 1f : 1f - ease((age - swept) / 12f));
                jaw = 0.1f + 0.35f * u;
                powerBias = 1f + 0.3f * u;
                glide = 0.35f * u;
                landing = 0.3f * u;                      // brace low
            }
            case 7 -> {
                float wind = 16f;
                // Roar phase runs from age 16 to 46, matching the roar effect's 16-tick offset and
                // 40-tick span below.
                float blast = wind + 30f;
                if (age < wind) {                        // wind-up: jaw parts, glow builds
                    float u = ease(age / wind);
                    jaw = 0.1f + 0.3f * u;
                    jawGlow = 0.5f * u;
                    powerBias = 1f + 0.3f * u;
                } else if (age < blast) {                // the roar
                    jaw = 1f;
                    jawGlow = 0.7f;
                    powerBias = 1.4f;
                } else {                                 // settle
                    float u = 1f - ease((age - blast) / 12f);
                    jaw = 0.1f + 0.9f * u;
                    jawGlow = 0.5f * u;
                    powerBias = 1f + 0.4f * u;
                }
            }
            case 8 -> {
                float land = 50f;
                float rest = land + 500f;
                // Rear-up starts at age 20 (0.4 × 50) and is complete at 50, holds until 550, then
                // drops by 566; e.g. age 35 gives ease(0.5) = 0.5.
                float u = age < land ? ease((age - land * 0.4f) / (land * 0.6f))
                        : (age < rest ? 1f : 1f - ease((age - rest) / 16f));
                rearUp = u;
                wingFold = 1f - 0.88f * u;               // wings folded in while standing
                powerBias = 1f - 0.9f * u;
                jaw = 0.06f + 0.04f * Mth.sin(time * 0.04f);  // jaws nearly shut
            }
            default -> {}
        }

        // Hurt flash fraction; the hurtDuration > 0 guard keeps the division defined, and the
        // value is 0 when not hurt.
        float body = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partialTick) / entity.hurtDuration, 0f, 1f) : 0f;
        // Body fades over the first 20 death ticks, e.g. deathTime 10 gives alpha 0.5.
        float alpha = entity.deathTime > 0
                ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
        VFXHelper.Firing.WingedDragonPose pose = new VFXHelper.Firing.WingedDragonPose(
                jaw, jawGlow, grow,
                intensity, (float) boss.travel(partialTick), flap,
                powerBias, wingFold, glide, talonReach, landing, strikeL, strikeR,
                (float) boss.spineLift(),
                body,
                brightness(entity, partialTick, packedLight), 0f, 0f,
                rearUp, 0f, 0f, 0f,
                // Ground height relative to the entity position
                (x, z) -> boss.groundY(root.x + x, root.z + z) - root.y);
        // Draws the dragon body from root-relative spine points, basis and head direction.
        VFXHelper.Firing.wingedDragon(layers, null, cam, spine, basis, head,
                time, scale, pose, look, alpha, seed);

        // Breath: a beam from the mouth to the first block along the head direction, or full range
        if (action == 2 && age >= 22f) {
            // The mouth stays root-relative for drawing, while muzzleWorld is needed for the world
            // ray cast.
            Vec3 mouth = AbstractTrWingedDragonBossEntity.mouthOf(spine[0], head, scale);
            Vec3 muzzleWorld = root.add(mouth);
            double range = 48.0;
            // Ray cast against block collision shapes only, ignoring fluids, over 48 blocks along
            // the head direction.
            BlockHitResult hit = entity.level().clip(new ClipContext(
                    muzzleWorld, muzzleWorld.add(head.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            Vec3 terminus = hit.getType() == HitResult.Type.MISS
                    ? muzzleWorld.add(head.scale(range)) : hit.getLocation();
            // Beam age starts at 0 at action age 22 and runs over the 44-tick beam window, with
            // width 1.4 × scale.
            VFXHelper.Firing.wingedBreath(layers, null, cam, mouth,
                    terminus.subtract(root),
                    age - 22f,
                    44f, (float) (1.4 * scale), look, seed);
        }

        // Gusts: one per wing beat, blown along the body's horizontal heading
        if (action == 3) {
            Vec3 horizontal = new Vec3(basis[0].x, 0.0, basis[0].z);
            // Falls back to +Z when the heading is almost vertical (horizontal length squared
            // below 1e-6), so normalising never divides by near zero.
            Vec3 forward = horizontal.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1)
                    : horizontal.normalize();
            // Gust origin sits 2.5 × scale ahead of `spine[5]`, so the spine must hold at least
            // six points.
            Vec3 gustPos = spine[5].add(forward.scale(2.5 * scale));
            for (int i = 0; i < 3; i++) {
                // Gusts emit at ages 9, 25 and 41; only the third is flagged big, and each gets
                // its own seed.
                int emit = 9 + i * 16;
                float since = age - emit;
                if (since < 0f || since > GUST_LIFE) continue;
                VFXHelper.Firing.wingedGust(layers, null, cam, gustPos, forward, since, GUST_LIFE,
                        (float) (22.0 * scale), i == 2, look, seed * 31L + i);
            }
        }

        // Impact at the strike point once the glide lands
        if (action == 4) {
            float impact = age - 29f;
            // The impact plays for 34 ticks after landing at age 29.
            if (impact >= 0f && impact <= 34f) {
                VFXHelper.Firing.wingedImpact(layers, null, cam,
                        boss.impactAt().subtract(root), impact, (float) (7.5 * scale),
                        look, seed);
            }
        }

        // Reveal burst: the storm flares out and fades, with a shockwave on the ground below
        if (action == 1) {
            float impact = age - 28f;
            if (impact < 40f) {
                float u = 1f - ease(impact / 40f);
                storm(layers, cam, time,
                        (float) ((9.0 + 8.0 * ease(impact / 20f)) * scale), u, true, seed);
                // Ray 24 blocks straight down from the entity; no ground shockwave is drawn when
                // it misses.
                BlockHitResult below = entity.level().clip(new ClipContext(
                        root, root.subtract(0.0, 24.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
                if (below.getType() != HitResult.Type.MISS) {
                    VFXHelper.Firing.wingedImpact(layers, null, cam,
                            below.getLocation().subtract(root), impact,
                            (float) (14.0 * scale), look, seed + 7L);
                }
            }
        }

        // Tail sweep: an arc around the hips at the tail tip's radius, fading after the swing
        if (action == 6) {
            float since = age - 12f;
            float span = 18f;
            if (since >= 0f && since <= span + 10f) {
                // The sweep pivots on `spine[7]` and uses the tail tip's horizontal distance as
                // its radius, so the spine needs at least eight points.
                Vec3 armPivot = spine[7];
                Vec3 tipNow = spine[spine.length - 1];
                double dx = tipNow.x - armPivot.x, dz = tipNow.z - armPivot.z;
                double reach = Math.sqrt(dx * dx + dz * dz);
                float fade = since < span ? 1f : 1f - ease((since - span) / 10f);
                // Sweep direction follows the body's current turn
                float turn = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Sweeps up to 1.4π radians over 18 ticks, e.g. 9 ticks in gives 0.7π; the 1e-3
                // bias makes a zero turn sweep in the positive direction.
                double swept = Math.min(since, span) / span * Math.PI * 1.4
                        * Math.signum(turn + 1.0e-3f);
                VFXHelper.Firing.wingedSweep(layers, null, cam,
                        new Vec3(armPivot.x, (armPivot.y + tipNow.y) * 0.5, armPivot.z),
                        reach, Math.atan2(dz, dx), swept, fade, look);
            }
        }

        // Roar: a cone from the mouth, plus a shockwave on the ground when it is within 24 blocks
        if (action == 7) {
            float since = age - 16f;
            float span = 40f;
            if (since >= 0f && since <= span) {
                Vec3 mouth = AbstractTrWingedDragonBossEntity.mouthOf(spine[0], head, scale);
                // Ground height below the entity relative to `root`; the ring is clamped to no
                // deeper than 24 blocks.
                double floorY = boss.groundY(root.x, root.z) - root.y;
                Vec3 ringPos = new Vec3(0.0, Math.max(floorY, -24.0), 0.0);
                float range = (float) (18.0 * scale);
                VFXHelper.Firing.wingedRoar(layers, null, cam, mouth, head, ringPos, since, span,
                        range, look, seed);
                // The shockwave shows only during the first 34 ticks and only when ground lies
                // within 24 blocks below.
                if (since <= 34f && floorY > -24.0) {
                    VFXHelper.Firing.wingedImpact(layers, null, cam, ringPos, since, range * 0.6f,
                            look, seed + 11L);
                }
            }
        }

        // Every body and effect draw above is emitted in a single pass.
        layers.emit(buffers, poseStack.last().pose());
    }

    /** Maps the packed light to a brightness factor between 0.35 and 1 for the procedural body. */
    private static float brightness(PlayerLikeEntity entity, float partialTick, int packedLight) {
        // Only a client level gives light data; otherwise the brightness is full. Full light gives
        // 1, darkness gives 0.35.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType type = level.dimensionType();
            float block = LightTexture.getBrightness(type, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(type, LightTexture.sky(packedLight))
                    * level.getSkyDarken(partialTick);
            return 0.35f + 0.65f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    /**
     * Clamped smoothstep, so out-of-range phase times give 0 or 1; e.g. ease(0.25) = 0.15625 and
     * ease(0.5) = 0.5.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
