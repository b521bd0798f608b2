package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.VoidSerpentConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidSerpentEntity;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Void Serpent through the shared VFXHelper.Firing composites. Each frame the renderer
 * takes the spine relative to the entity, derives the pose scalars (jaw, breath, growth, speed,
 * travel, bank, hurt flash, brightness, rage, dissolve) from the synced action and state, hands them
 * to VFXHelper.Firing.voidSerpent, and layers the active attack (gates, pulse, breath, collapse,
 * unravel) on top.
 *
 * The cull bound is the attack reach for some actions and a fixed body bound otherwise, never
 * less than the body bound.
 */
public class VoidSerpentRenderer extends EntityRenderer<VoidSerpentEntity> {

    public VoidSerpentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 2.0F;
    }

    @Override
    public boolean shouldRender(VoidSerpentEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Per-client view-distance cutoff first.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // The box grows by 'reach' on every side, never by less than the 72 that covers the whole
        // spine, not just the head.
        double reach;
        switch (entity.action()) {
            case 3  -> reach = VoidSerpentConfig.get().breathRange;
            case 6  -> reach = VoidSerpentConfig.get().collapseRadius;
            default -> reach = 72.0;
        }
        return frustum.isVisible(entity.getBoundingBox().inflate(Math.max(72.0, reach)));
    }

    @Override
    public ResourceLocation getTextureLocation(VoidSerpentEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(VoidSerpentEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        int action = entity.action();
        float timer = entity.actionAge(partialTick);
        // Continuous clock for idle motion. Unlike 'timer' it does not restart with each action.
        float growT = entity.tickCount + partialTick;
        Vec3 base = entity.getPosition(partialTick);
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(base);
        VFXHelper.Layers layers = new VFXHelper.Layers();
        long seed = entity.getId();
        final double SEG_R = 1.6;   // spine section scale

        // Spine points, made relative to the entity like every emit below.
        Vec3[] wls = entity.spine(partialTick);
        Vec3[] spineRel = new Vec3[wls.length];
        // Relative to the interpolated base, like the camera, so every emit shares one frame.
        for (int i = 0; i < wls.length; ++i) spineRel[i] = wls[i].subtract(base);

        // rotLerp takes the short way across the ±180° wrap.
        float aimYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        Vec3 head = Vec3.directionFromRotation(entity.aimPitch(), aimYaw);
        // Speed from the last tick's movement, normalised to 0..1.
        Vec3 velocity = new Vec3(entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo);
        // 0.8 blocks per tick maps to 1. A step of 0.4 gives 0.5.
        float speed = (float) Mth.clamp(velocity.length() / 0.8D, 0.0D, 1.0D);
        float swayDrive = (float) entity.travel(partialTick);
        float bank = entity.bank(partialTick);

        float jaw = 0.10F + 0.05F * Mth.sin(growT * 0.05F);   // idle jaw sway
        float breath = 0.0F;

        switch (action) {
            case 1 -> { // mouth opens late in the action and closes again
                // Opens over ticks 58..66 and shuts over 84..96, never below the idle sway.
                float open = ease((timer - 64f + 6f) / 8f);
                float shut = ease((timer - 96f + 12f) / 12f);
                jaw = Math.max(jaw, open * (1f - shut));
            }
            case 2 -> // jaws open and close once over 70 ticks
                jaw = Mth.sin(Mth.clamp(timer / 70f, 0f, 1f) * (float) Math.PI);
            case 3 -> { // wind-up opens the jaw, full open while firing, then fades
                // The 22-tick wind-up and 40-tick fire window must match the beam gate (timer >=
                // 22) and its 40f duration below.
                float windTicks = 22f;
                float fireTicks = windTicks + 40f;
                if (timer < windTicks) {
                    breath = ease(timer / windTicks);
                    jaw = breath;
                } else if (timer < fireTicks) {
                    breath = 1f;
                    jaw = 1f;
                } else {
                    // Fades over the 10 ticks after firing ends. Breath starts at half strength.
                    float out = 1f - ease((timer - fireTicks) / 10f);
                    breath = 0.5f * out;
                    jaw = out;
                }
            }
            case 4 -> { // opens over the wind-up, holds, then shuts
                float diveAt = 14f;
                float impact = diveAt + 18f;
                // Opens by tick 14, holds to 32, shuts by 40.
                jaw = timer < diveAt ? ease(timer / diveAt)
                    : timer < impact ? 1f
                    : 1f - ease((timer - impact) / 8f);
            }
            case 5 -> // half-open, then wide, then shut
                jaw = timer < 26f ? 0.3f : timer < 42f ? 1f : 1f - ease((timer - 26f - 16f) / 8f);
            case 6 -> // rhythmic champing
                jaw = 0.50f + 0.30f * Mth.sin(growT * 0.30f);
            case 7 -> {
                // Opens over 0..20 and closes over 20..30.
                float k = ease(timer / 20f) * (1f - ease((timer - 20f) / 10f));
                jaw = Math.max(jaw, k);
                breath = 0.7f * k;
            }
            case 8 ->
                jaw = Math.max(jaw, ease(timer / 18f) * (1f - ease((timer - 84f + 14f) / 14f)) * 0.80f);
            case 9 -> {
                // Opens over 0..14 and closes over 52..64.
                float k = ease(timer / 14f) * (1f - ease((timer - 64f + 12f) / 12f));
                jaw = Math.max(jaw, k);
                breath = 0.4f * k;
            }
            case 10 -> {
                float rushAt = 26f;
                // Opens by 14, holds to 44, shuts by 52.
                jaw = timer < 14f ? ease(timer / 14f)
                    : timer < rushAt + 18f ? 1f
                    : 1f - ease((timer - rushAt - 18f) / 8f);
            }
            case 11 ->
                jaw = 0.6f + 0.4f * Mth.sin(growT * 0.5f);
            default -> {}
        }

        // Hit flash fades over the hurt time; the death dissolve runs over 110 ticks.
        float hurtFlash = 0f, dissolve = 0f, bodyAlpha = 1f;
        if (entity.hurtTime > 0 && entity.hurtDuration > 0)
            hurtFlash = Mth.clamp((entity.hurtTime - partialTick) / (float) entity.hurtDuration, 0f, 1f);
        if (entity.deathTime > 0) {
            float dp = Mth.clamp((entity.deathTime + partialTick) / 110f, 0f, 1f);
            // Alpha stays 1 until dp 0.55 (about tick 60) and reaches 0 at tick 110. The dissolve
            // runs over the whole span.
            bodyAlpha = 1f - VFXHelper.MathHelper.smoothstep(0.55f, 1f, dp);   // fade out over the second half
            dissolve = dp;
            jaw = Math.max(jaw, 0.70f);              // jaws gape while dying
        }

        // Action 11 while alive: dissolve and alpha flicker, growing over 110 ticks.
        if (action == 11 && entity.deathTime <= 0) {
            float lives = Mth.clamp(timer / 110f, 0f, 1f);
            // At full strength the dissolve swings between 0.07 and 0.35 and the alpha between
            // 0.65 and 1.
            dissolve = 0.35f * lives * (0.6f + 0.4f * Mth.sin(growT * 0.9f));
            bodyAlpha = 1f - 0.35f * lives * (0.5f + 0.5f * Mth.sin(growT * 1.7f));
        }

        // Rage by phase: 0 below phase 2, 0.5 in phase 2, 1 from phase 3.
        float dispo = entity.phase() >= 3 ? 1f
                    : entity.phase() == 2 ? 0.5f : 0f;
        // Order must match the VoidPose constructor: jaw, breath, growth, speed, travel, bank,
        // flash, brightness, rage, dissolve.
        VFXHelper.Firing.VoidPose voidPose = new VFXHelper.Firing.VoidPose(jaw, breath, entity.grow(partialTick),
                speed, swayDrive, bank, hurtFlash, brightness(entity, partialTick, packedLight), dispo, dissolve);
        VFXHelper.Firing.voidSerpent(layers, null, cam, spineRel, head, growT, SEG_R, voidPose, bodyAlpha, seed);

        // Ward field along the spine while warded and alive.
        if (entity.warded() && entity.deathTime <= 0)
            VFXHelper.Firing.voidWard(layers, null, cam, spineRel, growT, SEG_R, 1f);

        // The active attack, layered on top.
        switch (action) {
            case 1 -> { // gate at gateA facing the head direction, opening and later closing
                // Grows over 12 ticks and snaps shut over 80..96.
                float grow = ease(timer / 12f), snap = 1f - ease((timer - 96f + 16f) / 16f);
                Vec3 maw = entity.gateA().subtract(base);
                VFXHelper.Firing.voidGate(layers, null, cam, maw, head, growT, grow * snap, 7d, seed);
            }
            case 2 ->  // pulse from the head
                VFXHelper.Firing.voidPulse(layers, null, cam, spineRel[0], timer - 35f, 14f, seed);
            case 3 -> {
                if (timer >= 22f) {
                    Vec3 mouth = VFXHelper.Firing.voidSerpentMouth(spineRel[0], head, SEG_R);
                    // Clip a ray from the mouth along the aim so the beam stops at the first block it hits.
                    Vec3 mouthWorld = base.add(mouth);
                    double beamMax = VoidSerpentConfig.get().breathRange;
                    // Only collision shapes stop the beam, and fluids are ignored. On a miss the
                    // beam runs the full configured range.
                    BlockHitResult bh = entity.level().clip(new ClipContext(
                            mouthWorld, mouthWorld.add(head.scale(beamMax)), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, entity));
                    Vec3 reach = bh.getType() == HitResult.Type.MISS
                            ? mouthWorld.add(head.scale(beamMax)) : bh.getLocation();
                    Vec3 toEnd = reach.subtract(base);
                    // Beam time starts at 0 when firing begins. Its 40-tick length matches the
                    // jaw's fire window.
                    VFXHelper.Firing.voidBreath(layers, null, cam, mouth, toEnd, timer - 22f, 40f, (float) (1.2 * SEG_R), seed);
                }
            }
            case 6 ->
                VFXHelper.Firing.voidCollapse(layers, null, cam, entity.gateA().subtract(base), timer,
                        30f, 130f, (float) VoidSerpentConfig.get().collapseRadius, seed);
            case 11 ->
                VFXHelper.Firing.voidUnravel(layers, null, cam, entity.gateA().subtract(base), timer, 110f,
                        (float) VoidSerpentConfig.get().collapseRadius, seed);
            case 5 -> { // two gates: gateA first, gateB opening from tick 18
                // Gate A opens over 0..8 and closes over 30..38.
                float openA = ease(timer / 8f), closeA = 1f - ease((timer - 26f - 4f) / 8f);
                Vec3 gateA = entity.gateA().subtract(base);
                // Gate A faces away from spine point 4, or the last point on shorter spines. This
                // and spineRel[0] need at least one spine point.
                VFXHelper.Firing.voidGate(layers, null, cam, gateA, gateA.subtract(spineRel[Math.min(4, spineRel.length - 1)]), growT, openA * closeA, 5d, seed);
                if (timer >= 18f) { // faces down until tick 26, then along the head direction
                    // Gate B opens over 18..26 and closes over 44..56.
                    float openB = ease((timer - 14f - 4f) / 8f), closeB = 1f - ease((timer - 56f + 12f) / 12f);
                    Vec3 gateB = entity.gateB().subtract(base);
                    // seed + 1 keeps gate B's pattern different from gate A's.
                    VFXHelper.Firing.voidGate(layers, null, cam, gateB, timer >= 26f ? head : new Vec3(0, -1, 0), growT, openB * closeB, 5d, seed + 1L);
                }
            }
            case 9 -> { // downward-facing gate 9 blocks above the head
                float open = ease(timer / 8f) * (1f - ease((timer - 64f + 10f) / 10f));
                // A separate seed offset sets this gate apart from the others.
                VFXHelper.Firing.voidGate(layers, null, cam, spineRel[0].add(0, 9, 0), new Vec3(0, -1, 0), growT, open, 6d, seed + 3L);
            }
            default -> {}
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    // Maps the packed light to a 0.45..1 brightness; full brightness when the level isn't a client level.
    private static float brightness(VoidSerpentEntity entity, float partialTick, int packedLight) {
        // Unlit gives 0.45 and fully lit gives 1. Sky light is scaled by the level's sky
        // darkening.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(dim, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partialTick);
            return 0.45f + 0.55f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    /** Smoothstep ease-in-out on the clamped input. */
    private static float ease(float f) {
        f = Mth.clamp(f, 0f, 1f);
        // 3f² - 2f³. ease(0.25) is about 0.16, ease(0.5) is 0.5, and inputs outside 0..1 clamp to
        // the ends.
        return f * f * (3f - 2f * f);
    }

}
