package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.chaosdragon.ChaosDragonEntity;
import com.github.ixrotro.trnightmare.entity.chaosdragon.ChaosDragonSkeleton;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Chaos Dragon through {@link VFXHelper.Firing}: the skinned body posed from the entity's skeleton and
 * current action, plus the per-move attack effects (breath, gusts, landing impact, tail sweep, roar, shroud).
 */
public class ChaosDragonRenderer extends EntityRenderer<ChaosDragonEntity> {
    /** Placeholder texture; all geometry is drawn through {@link VFXHelper.Layers}. */
    private static final ResourceLocation FALLBACK = ResourceLocation.withDefaultNamespace(
            "textures/entity/player/wide/steve.png");
    private static final float GUST_LIFE = 20.0f;
    private static final int LOOK = 20;

    public ChaosDragonRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override public ResourceLocation getTextureLocation(ChaosDragonEntity entity) { return FALLBACK; }

    /** Entity culling widened to cover the scaled body and the effects drawn around it. */
    @Override public boolean shouldRender(ChaosDragonEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The culling box grows with scale but never below 56 blocks. At scale 2 it is inflated by
        // 72 blocks on every side.
        double r = Math.max(56.0, 36.0 * entity.getScale());
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox().inflate(r));
    }

    @Override
    public void render(ChaosDragonEntity entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        this.shadowRadius = 3.0f * entity.getScale();
        int action = entity.action();
        float age = entity.actionAge(pt), t = entity.tickCount + pt;
        Vec3 eye = entity.getPosition(pt), toCam = entityRenderDispatcher.camera.getPosition().subtract(eye);
        VFXHelper.Layers L = new VFXHelper.Layers();
        long seed = entity.getId();
        double scale = entity.getScale();

        // ---- body pose: spine, basis and the action-driven pose parameters ------------
        Vec3[] worldSpine = entity.spine(pt), spine = new Vec3[worldSpine.length];
        // The pose stack is already translated to the entity, so all geometry below is built in
        // entity-relative coordinates.
        for (int i = 0; i < spine.length; i++) spine[i] = worldSpine[i].subtract(eye); // relative to the entity
        Vec3[] b = entity.basis(pt);
        Vec3 headDir = entity.headDir(pt);
        float speed = (float) entity.speed(pt);
        float jaw = 0.10f + 0.05f * Mth.sin(t * 0.05f);   // idle snarl
        float charge = 0f;
        float wingFlap = entity.flap(pt);
        float power = 1f, wingOpen = 1f, glide = 0f, reach = 0f, dome = 0f, crouch = 0f;
        float punchL = 0f, punchR = 0f, stand = 0f;
        switch (action) {
            case 2 -> {
                // breath: charge up, hold the jaw open while firing, then close
                float charged = 22f, firing = charged + 44f;
                // Charging lasts 22 ticks and firing ends at tick 66. The breath effect further
                // down starts at age 22 and lives 44 ticks, so these numbers must stay in step.
                if (age < charged) { float k = ease(age / charged); jaw = 0.10f + 0.30f * k; charge = k; }
                else if (age < firing) { jaw = 1f; charge = 0.6f; }
                else { float k = 1f - ease((age - firing) / 10f); jaw = k; charge = 0.4f * k; }
                power = 0.8f;
            }
            case 3 -> {
                // wing gusts: driven beats every 16 ticks, then settle back to the flight flap
                float beats = 48f;
                // Beats repeat every 16 ticks, and the phase is -pi/2 at age 9. That is when the
                // first gust is spawned (9 + 16g), and -sin(phase) peaks there, so the jaw opens
                // widest on each beat.
                float phase = 6.2831855f * (age - 9f) / 16f - 1.5707964f;
                // After the 48 driven ticks the pose fades back to the entity's own flap over 12
                // ticks.
                float settle = age < beats ? 1f : 1f - ease((age - beats) / 12f);
                wingFlap = Mth.lerp(settle, wingFlap, phase);
                power = 1f + 0.5f * settle;
                jaw = 0.25f + 0.5f * settle * Math.max(0f, -Mth.sin(phase));
            }
            case 4 -> {
                // lunge: rise, glide down to the impact, then linger with the wings held
                float lift = 14f, impact = 29f;
                if (age < lift) { power = 1.3f; jaw = 0.4f * ease(age / lift); reach = 0.3f * ease(age / lift); }
                else if (age < impact) { float g = ease((age - lift) / (impact - lift));
                    glide = g; reach = 0.3f + 0.7f * g; jaw = 0.40f + 0.60f * g; }
                else { float u = age - impact; float w = 1f - ease((u - 12f) / 10f);
                    reach = w * (1f - ease(u / 6f)) * 0.6f; power = 0.4f + 0.9f * (1f - w);
                    jaw = 0.70f * (1f - ease(u / 14f)) + 0.08f;
                    if (w > 0f) wingFlap = Mth.lerp(w, wingFlap, 1.335177f); }
            }
            case 5 -> {
                // alternating punches, fully extended around each listed hit tick
                for (int i = 0; i < AbstractTrWingedDragonBossEntity.PUNCH_HITS.length; i++) {
                    float d = age - AbstractTrWingedDragonBossEntity.PUNCH_HITS[i];
                    // Each punch ramps up over 5 ticks before its hit tick, holds 2 ticks, then
                    // retracts over 7. Taking the max keeps overlapping windows from cutting a
                    // punch short.
                    float p = d < -5f ? 0f : d < 0f ? ease((d + 5f) / 5f)
                            : d < 2f ? 1f : 1f - ease((d - 2f) / 7f);
                    // Even-indexed hits drive the right arm and odd ones the left.
                    if (i % 2 == 0) punchR = Math.max(punchR, p); else punchL = Math.max(punchL, p);
                }
                jaw = 0.20f + 0.40f * Math.max(punchL, punchR);
            }
            case 6 -> {
                // tail sweep: wind up, spin, recover
                float wind = 12f, spun = wind + 18f;
                float k = age < wind ? ease(age / wind) : age < spun ? 1f : 1f - ease((age - spun) / 12f);
                jaw = 0.10f + 0.35f * k; power = 1f + 0.3f * k; glide = 0.35f * k;
            }
            case 7 -> {
                // roar: wind up, full blast, settle
                float wind = 16f, blast = wind + 30f;
                if (age < wind) { float k = ease(age / wind); jaw = 0.10f + 0.30f * k; charge = 0.5f * k; power = 1f + 0.3f * k; }
                else if (age < blast) { jaw = 1f; charge = 0.7f; power = 1.4f; }
                else { float k = 1f - ease((age - blast) / 12f); jaw = 0.10f + 0.90f * k; charge = 0.5f * k; power = 1f + 0.4f * k; }
            }
            case 8 -> {
                // landing: settle into a standing pose with folded wings, hold, then rise again
                float land = 50f, rest = land + 500f;
                // Before tick 20 (0.4 * 50) the clamped ease yields 0. The pose then rises to
                // fully standing by tick 50.
                float k = age < land ? ease((age - land * 0.4f) / (land * 0.6f))
                        : age < rest ? 1f : 1f - ease((age - rest) / 16f);
                stand = k; wingOpen = 1f - 0.88f * k; power = 1f - 0.9f * k;
                jaw = 0.07f + 0.04f * Mth.sin(t * 0.04f);
            }
            case 9 -> {
                // shroud: the wings close into a dome, charging until the burst
                float closed = entity.shroudClosed(age);
                // The burst tick must match the 68 subtracted for the burst effect below.
                float burst = 68f;
                dome = closed;
                crouch = closed;
                stand = closed * entity.shroudGrounded();
                power = 1f - 0.9f * closed;
                charge = age < burst ? ease(age / burst) : 1f - ease((age - burst) / 10f);
                jaw = 0.10f + 0.50f * charge;
            }
            default -> { }
        }

        // Falls from 1 to 0 over the hurt animation. The duration check avoids dividing by zero.
        float hurt = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - pt) / entity.hurtDuration, 0f, 1f) : 0f;
        // The body fades out over the first 20 death ticks. For example, deathTime 10 gives alpha
        // 0.5.
        float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + pt) / 20f, 0f, 1f) : 1f;
        float light = brightness(entity, pt, packedLight);

        // ---- the dragon body itself -----------
        VFXHelper.Firing.ChaosDragonPose pose0 = new VFXHelper.Firing.ChaosDragonPose(
                jaw, charge, 1f, speed, (float) entity.travel(pt), wingFlap, power, wingOpen, glide, dome,
                reach, punchL, punchR, stand, 0f, crouch, hurt, light, (x, z) -> entity.groundY(eye.x + x, eye.z + z) - eye.y);
        VFXHelper.Firing.chaosDragon(L, null, toCam, spine, b, headDir, t, scale, pose0, alpha, seed);

        // ---- attack effects -----------------------
        Vec3 jawTip = ChaosDragonSkeleton.mouth(spine[0], headDir, scale);

        // breath: a cone from the mouth, cut short by the first block hit
        if (action == 2 && age >= 22f) {
            // Block clipping needs world coordinates, so the mouth is moved back into world space
            // here and the tip is made relative again afterwards.
            Vec3 mouth = eye.add(jawTip);
            double range = 48.0;
            BlockHitResult hit = entity.level().clip(new ClipContext(mouth, mouth.add(headDir.scale(range)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            Vec3 tip = hit.getType() == HitResult.Type.MISS ? mouth.add(headDir.scale(range)) : hit.getLocation();
            VFXHelper.Firing.wingedBreath(L, null, toCam, jawTip, tip.subtract(eye), age - 22f, 44f,
                    (float) (1.4 * scale), LOOK, seed);
        }

        // wing gusts: three gusts pushed forward from in front of the body, 16 ticks apart
        if (action == 3) {
            Vec3 out = new Vec3(b[0].x, 0.0, b[0].z);
            // Looking straight up or down leaves no horizontal part to normalize, so +Z is used
            // instead.
            out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : out.normalize();
            Vec3 origin = spine[7].add(out.scale(2.5 * scale));
            for (int g = 0; g < 3; g++) {
                float gAge = age - (9f + 16f * g);
                if (gAge < 0f || gAge > GUST_LIFE) continue;
                VFXHelper.Firing.wingedGust(L, null, toCam, origin, out, gAge, GUST_LIFE,
                        (float) (22.0 * scale), g == 2,
                        LOOK, seed * 31L + g);
            }
        }

        // lunge landing: impact ring plus a chaos eruption at the impact point
        if (action == 4) {
            float land = 29f, ringAge = age - land;
            if (ringAge >= 0f && ringAge <= 34f) {
                float radius = (float) (7.5 * scale);
                Vec3 at = entity.impactAt().subtract(eye);
                VFXHelper.Firing.wingedImpact(L, null, toCam, at, ringAge, radius, LOOK, seed);
                VFXHelper.Firing.chaosEruption(L, null, toCam, at, ringAge, 34f, radius, light, seed);
            }
        }

        // tail sweep: an arc around the hips, swept in the direction the body is turning
        if (action == 6) {
            float local = age - 12f, dur = 18f;
            if (local >= 0f && local <= dur + 10f) {
                Vec3 base = spine[9], tip = spine[spine.length - 1];
                // Only the horizontal length of the tail is used as the sweep radius.
                double len = Math.sqrt((tip.x - base.x) * (tip.x - base.x) + (tip.z - base.z) * (tip.z - base.z));
                float grow = local < dur ? 1f : 1f - ease((local - dur) / 10f);
                // The full sweep covers 1.4 pi radians, reached at the end of the spin.
                double sweepRad = Math.min(local, dur) / dur * Math.PI * 1.4
                        * Math.signum(Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) + 0.001f);
                VFXHelper.Firing.wingedSweep(L, null, toCam, new Vec3(base.x, (base.y + tip.y) * 0.5, base.z),
                        len, Math.atan2(tip.z - base.z, tip.x - base.x), sweepRad, grow, LOOK);
            }
        }

        // roar: cone from the jaw, anchored to the ground below the entity (at most 24 blocks down)
        if (action == 7) {
            float local = age - 16f, life = 40f;
            if (local >= 0f && local <= life) {
                double floorY = entity.groundY(eye.x, eye.z) - eye.y;
                // Keeps the anchor no more than 24 blocks below the entity, even over deep drops.
                Vec3 anchor = new Vec3(0, Math.max(floorY, -24.0), 0);
                float radius = (float) (18.0 * scale);
                VFXHelper.Firing.wingedRoar(L, null, toCam, jawTip, headDir, anchor, local, life, radius, LOOK, seed);
            }
        }

        if (action == 9) {
            float local = age - 68f;
            // shroud: gravity well at the hips while charging
            if (age >= 24f && local < 0f) {
                VFXHelper.Firing.chaosGravityWell(L, null, toCam, spine[8], age - 24f,
                        44f, (float) (20.0 * scale));
            }
            // burst, plus an eruption on the floor when the ground is close enough
            if (local >= 0f && local <= 26f) {
                float radius = (float) (20.0 * scale);
                VFXHelper.Firing.chaosShroudBurst(L, null, toCam, spine[8], local, 26f,
                        radius, seed);
                double floorY = entity.groundY(eye.x, eye.z) - eye.y;
                // floorY is negative when the ground is below. The eruption is drawn only within
                // 18 blocks per unit of scale.
                if (floorY > -18.0 * scale)
                    VFXHelper.Firing.chaosEruption(L, null, toCam, new Vec3(0, floorY, 0),
                            local, 26f, radius * 0.7f, light, seed + 5);
            }
        }

        L.emit(buffers, pose.last().pose());
        super.render(entity, yaw, pt, pose, buffers, packedLight);
    }

    /** Light tone at the entity from block and sky light, floored at 0.35; 1 outside a client level. */
    private static float brightness(ChaosDragonEntity entity, float partial, int packed) {
        if (entity.level() instanceof ClientLevel client) {
            DimensionType dtype = client.dimensionType();
            float blockL = LightTexture.getBrightness(dtype, LightTexture.block(packed));
            // Sky light is dimmed by the level's sky darkening, such as at night or in rain.
            float skyL = LightTexture.getBrightness(dtype, LightTexture.sky(packed)) * client.getSkyDarken(partial);
            // The tone is floored at 0.35: full dark gives 0.35 and full light gives 1.
            return 0.35f + 0.65f * Mth.clamp(Math.max(blockL, skyL), 0f, 1f);
        }
        return 1f;
    }

    /**
     * Smoothstep with clamped input, so ages outside a phase give exactly 0 or 1. For example,
     * ease(0.5) is 0.5.
     */
    private static float ease(float u) { u = Mth.clamp(u, 0f, 1f); return u * u * (3f - 2f * u); }
}
