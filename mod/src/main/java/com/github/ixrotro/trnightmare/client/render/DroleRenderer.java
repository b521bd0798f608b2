package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.mob.DroleConfig;
import com.github.ixrotro.trnightmare.entity.demon.DroleEntity;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

/** Draws the Drole and everything his actions make in the world: the body and its earth aura, the
 *  quakes, the hands, the spike field and the patience mark on a punished victim. */
public class DroleRenderer extends EntityRenderer<DroleEntity> {

    /** Size passed to each drawn hand. */
    private static final double HAND_SIZE = 7.0;

    /**
     * A radius of 1.6 gives the shadow a size to match the body. The body itself has no texture or
     * model.
     */
    public DroleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.6f;
    }

    @Override
    public boolean shouldRender(DroleEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Culling box fits the largest thing drawn that moment: the hands, the spike reach, the dance wave, the patience mark.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        // The margins here follow the reach that render() gives each action. When an action in
        // render() changes its reach, change the matching case here too.
        DroleConfig cfg = DroleConfig.get();
        double drawn = switch (entity.action()) {
            case 6 -> cfg.danceWaveRadius + 4.0;
            case 7 -> cfg.danceWaveRadius + 4.0;
            case 4 -> cfg.spikeRange + 4.0;
            // The hands action gets 22 more than the default margin of 10, so the box covers the
            // hands and the rings at the target point.
            case 3 -> 10.0 + 22;
            default -> 10.0;
        };
        // This uses the same 30-tick window as the punish mark in render(). It is measured at
        // partial tick 0, so it can be up to one tick off from what is drawn.
        if (entity.punishAge(0.0f) < 30) drawn = Math.max(drawn, cfg.patienceRadius + 4.0);
        return frustum.isVisible(entity.getBoundingBox().inflate(drawn));
    }

    @Override
    public ResourceLocation getTextureLocation(DroleEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS; // no base texture: everything is drawn through the VFX layers
    }

    @Override
    public void render(DroleEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        DroleConfig cfg = DroleConfig.get();
        // Adding the partial tick keeps the noise and motion smooth between ticks.
        float time = entity.tickCount + partialTick;

        Vec3 position = entity.getPosition(partialTick);
        // Everything below is placed relative to the entity with Vec3.ZERO as origin, because the
        // pose stack is already at the entity.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(position); // camera relative to the entity
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float height = entity.getBbHeight();
        int action = entity.action();
        float aa = entity.actionAge(partialTick);

        // The pose: walk speed and stride drive the feet, the attack phases come from action + age,
        // the hurt flinch from the hurt timer; the body fades out while dying.
        float walk = Mth.clamp(entity.walkAnimation.speed(partialTick) * 1.6f, 0f, 1f);
        float stride = entity.walkAnimation.position(partialTick) * 0.3f;
        // The flinch is 1 when a hit lands and falls to 0. For example, hurtTime 5 of hurtDuration
        // 10 at partial tick 0 gives 0.5.
        float staggered = entity.hurtTime > 0 && entity.hurtDuration > 0
                ? Mth.clamp((entity.hurtTime - partialTick) / entity.hurtDuration, 0f, 1f) : 0f;
        // This value always lies in 0.42 to 1 (see brightness()).
        float hungry = brightness(entity, partialTick, packedLight);
        // The value is 1 while alive and reaches 0 after 20 death ticks. For example, deathTime 10
        // gives 0.5.
        float dying = entity.deathTime > 0
                ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
        // The seed comes from the entity id, so each Drole keeps the same noise from frame to
        // frame.
        long seed = entity.getId();
        // Facing comes from the interpolated body yaw.
        Vec3 body = Vec3.directionFromRotation(0f, bodyYaw);

        // Dodge cue: fades out over the first 10 ticks after a dodge.
        float rollRaw = entity.dodgeAge(partialTick);
        // A negative age means no recent dodge and gives 0. Age 5 gives 0.5.
        float roll = rollRaw >= 0f && rollRaw < 10f ? 1f - rollRaw / 10f : 0f;
        VFXHelper.Firing.DrolePose pose0 = pose(action, aa, walk, stride, roll, staggered, hungry, cfg);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.drole(layers, null, cam, Vec3.ZERO, body, time, height, pose0, dying, seed);
        VFXHelper.Firing.droleEarthAura(layers, null, cam, Vec3.ZERO, height, entity.stacks(),
                Math.max(1, cfg.danceMaxStacks), time, dying, seed);

        switch (action) {
            // The quake's age 0 falls at action age 15, when the lean in pose() case 1 has just
            // finished swinging forward.
            case 1 -> VFXHelper.Firing.droleQuake(layers, null, cam,
                    entity.point().subtract(position), aa - 15f, 20f, (float) cfg.slamReach,
                    false, seed);
            case 3 -> hands(layers, cam, entity, cfg, position, aa, time,
                    hungry, seed);
            // The spikes start at action age 16, when the press in pose() case 4 is full.
            case 4 -> VFXHelper.Firing.droleSpikes(layers, null, cam,
                    entity.source().subtract(position), entity.point().subtract(position),
                    aa - 16f, 2f, hungry, seed);
            // The quake starts at action age 24, when the press in pose() case 5 is full.
            case 5 -> VFXHelper.Firing.droleQuake(layers, null, cam,
                    body.scale(3.0), aa - 24f, 18f, 6f, false, seed); // quake 3 blocks ahead of him
            // The wave starts at action age 56, as the dance in pose() case 6 begins fading out.
            case 6 -> VFXHelper.Firing.droleQuake(layers, null, cam,
                    Vec3.ZERO, aa - 56f, 22f, (float) cfg.danceWaveRadius, true, seed);
            // The wave starts at action age 30, when the dance in pose() case 7 has ended.
            case 7 -> VFXHelper.Firing.droleQuake(layers, null, cam,
                    Vec3.ZERO, aa - 30f, 26f, (float) cfg.danceWaveRadius, true, seed);
            default -> { } // other actions draw nothing beyond the body + aura
        }

        // Punish mark: drawn on the victim for 30 ticks.
        float punishAge = entity.punishAge(partialTick);
        if (punishAge >= 0f && punishAge < 30f) {
            // The victim may be gone or not loaded on this client. In that case no mark is drawn.
            Entity victim = entity.level().getEntity(entity.punished());
            if (victim != null) {
                // The mark sits at 55% of the victim's height.
                Vec3 bandAt = victim.getPosition(partialTick).add(0.0, victim.getBbHeight() * 0.55, 0.0)
                        .subtract(position);
                VFXHelper.Firing.drolePatience(layers, null, cam, bandAt, punishAge, 30f, seed);
            }
        }

        layers.emit(buffers, pose.last().pose());
        super.render(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /** The hands action: two hands rise on either side of the target point, close in on it, hold,
     *  then open and sink back, with two quakes at the point. */
    private static void hands(VFXHelper.Layers layers, Vec3 cam, DroleEntity drole, DroleConfig cfg,
                              Vec3 pos, float aa, float time, float hungry, long seed) {
        // No hands or rings are drawn before action age 14, even though pose() case 3 starts the
        // toss at 0.
        if (aa < 14f) return;
        Vec3 toward = drole.point().subtract(pos); // target point, relative to the entity
        Vec3 inward = new Vec3(toward.x, 0.0, toward.z);
        // A target straight above or below gives no horizontal direction. In that case the code
        // falls back to +Z instead of normalizing a zero vector.
        inward = inward.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : inward.normalize(); // horizontal direction to the point
        // This is the inward direction turned 90° in the horizontal plane. The two hands sit on
        // either side along it.
        Vec3 forwardDir = new Vec3(-inward.z, 0.0, inward.x);
        int hold = Math.max(10, cfg.handsHoldTicks);
        // For example, handsHoldTicks 20 gives shut = 50. This must match the value of shut in
        // pose() case 3.
        float shut = 30 + hold;
        // The hands rise over action ages 14–28, stay up until shut, then sink over the next 14
        // ticks.
        float up = aa < shut ? ease((aa - 14f) / 14f) : 1f - ease((aa - shut) / 14f);
        // The aperture grows over ages 25–30, then drops to half over shut to shut+6.
        float aperture = ease((aa - 25f) / 5f) * (1f - 0.5f * ease((aa - shut) / 6f));
        double radius = cfg.handsRadius;
        // Aperture 0 puts the hands at radius+1.5 from the point, and aperture 1 puts them at
        // 1.26. For example, radius 4 goes from 5.5 down to 1.26.
        double gap = Mth.lerp(aperture, radius + 1.5, 1.26);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 spot = toward.add(forwardDir.scale(side * gap));
            // The hand faces -side along forwardDir, that is, toward the target point. Adding side
            // to the seed gives each hand its own noise.
            VFXHelper.Firing.droleHand(layers, null, cam, spot, forwardDir.scale(-side), up, aperture,
                    time, HAND_SIZE, hungry, seed + side);
        }
        // Two quake rings at the target point: one as the hands rise, one as they close.
        VFXHelper.Firing.droleQuake(layers, null, cam, toward, aa - 30f, 18f, (float) radius, false, seed);
        // This ring starts at action age 14, as the hands begin to rise. Seed+7 keeps its noise
        // apart from the first ring.
        VFXHelper.Firing.droleQuake(layers, null, cam, toward, aa - 14f, 14f, (float) radius * 0.8f,
                false, seed + 7);
    }

    /** Derive the per-action pose values from action + age. */
    private static VFXHelper.Firing.DrolePose pose(int action, float aa, float walk, float stride,
                                                   float roll, float staggered, float hungry,
                                                   DroleConfig cfg) {
        // Slam and punch stay at -1 outside their actions, while the other values rest at 0.
        float slam = -1f, punch = -1f, toss = 0f, press = 0f, dance = 0f;
        float danceAge = aa * 0.35f;
        float squash = 0f, lunge = 0f;
        switch (action) {
            case 1 -> {
                slam = Mth.clamp(aa / 26f, 0f, 1f);
                float windup = -0.12f * ease(aa / 12f);      // rear back to wind up
                float sling = 0.38f * ease((aa - 12f) / 3f);  // lean forward into the slam
                float recover = -0.26f * ease((aa - 18f) / 8f); // straighten back up
                // At age 15 this gives -0.12 + 0.38 + 0 = 0.26. By age 26 it is -0.12 + 0.38 -
                // 0.26 = 0, so the body is upright again.
                lunge = windup + sling + recover;
                squash = ease((aa - 13f) / 3f) * (1f - ease((aa - 18f) / 8f));
            }
            case 2 -> {
                float charge = 8f, strike = charge + 24f;
                // Punch is set only for ages 4–34. It is 0 until age 8 and then grows without
                // bound, for example 4 at age 20.
                if (aa >= charge - 4 && aa <= strike + 2) punch = Math.max(0f, (aa - charge) / 3f);
                // lean in through the punches, settle after the last
                lunge = 0.15f * ease((aa - charge + 4f) / 4f) * (1f - ease((aa - strike) / 6f));
            }
            case 3 -> {
                float shut = 30 + Math.max(10, cfg.handsHoldTicks);
                // The toss runs over ages 0–30. The press takes over at ages 24–30 and releases
                // over shut to shut+10.
                toss = ease(aa / 14f) * (1f - ease((aa - 24f) / 6f));
                press = ease((aa - 24f) / 6f) * (1f - ease((aa - shut) / 10f));
                squash = 0.6f * press;
                lunge = 0.2f * press;
            }
            case 4 -> {
                toss = ease(aa / 10f) * (1f - ease((aa - 11f) / 5f));
                // The press releases over action ages 24–34.
                press = ease((aa - 11f) / 5f) * (1f - ease((aa - 16f - 8f) / 10f));
                squash = press;
                lunge = 0.3f * press;
            }
            case 5 -> {
                toss = ease(aa / 14f) * (1f - ease((aa - 19f) / 5f));
                // The press releases over action ages 30–40.
                press = ease((aa - 19f) / 5f) * (1f - ease((aa - 24f - 6f) / 10f));
                squash = 0.7f * press;
                lunge = 0.25f * press;
            }
            case 6 -> dance = ease(aa / 8f) * (1f - ease((aa - 56f) / 4f));
            case 7 -> {
                // The phases chain together: dance over ages 0–30, toss over 26–42, press over
                // 38–64.
                dance = ease(aa / 6f) * (1f - ease((aa - 26f) / 4f));
                toss = ease((aa - 26f) / 6f) * (1f - ease((aa - 38f) / 4f));
                press = ease((aa - 38f) / 4f) * (1f - ease((aa - 54f) / 10f));
                squash = 0.7f * press;
                lunge = 0.25f * press;
            }
            default -> { }
        }
        return new VFXHelper.Firing.DrolePose(walk, stride, lunge, slam, punch, toss, press, dance, danceAge, squash, roll, staggered, hungry);
    }

    /** How much the world lights this spot, from the dimension's light table; never below 0.42. */
    private static float brightness(DroleEntity entity, float partialTick, int packedLight) {
        // Without a client level, the body is drawn at full brightness.
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(dim,
                    LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(dim,
                    LightTexture.sky(packedLight))
                    * level.getSkyDarken(partialTick);
            // The brightness is floored at 0.42 so the body never goes fully dark. For example,
            // light 0.5 gives 0.71.
            return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1.0f;
    }

    /**
     * This is a smoothstep. Input at or below 0 gives 0 and input at or above 1 gives 1. For
     * example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float ease(float t) {
        float v = Mth.clamp(t, 0f, 1f);
        return v * v * (3f - 2f * v);
    }
}
