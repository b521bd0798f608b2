/*
 * Builds the Fraudrin's whole look each frame from VFX layers, with no mob model. render reads the
 * entity's action number and its interpolated age. It turns them, through the smoothstep helper
 * ease, into pose weights such as jaw opening, body lean and arm swipe, and hands them to
 * Firing.fraudrin as one FraudrinPose. Effects tied to particular actions, spikes to marked
 * victims and the effect over a punished entity are added to the same Layers, and everything is
 * emitted in one pass. shouldRender widens the culling box by the reach of those effects, using
 * the same config values, so they stay drawn while the body is off screen.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Firing;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper.Layers;
import com.github.ixrotro.trnightmare.config.mob.FraudrinConfig;
import com.github.ixrotro.trnightmare.entity.demon.FraudrinEntity;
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

/**
 * Draws the Fraudrin entirely from VFX layers instead of a vanilla mob model.
 *
 * <p>The culling bounds passed to {@link #shouldRender} grow with the reach of the attack it is performing,
 * so its effects are not culled away while the body itself is out of view.</p>
 */
public class FraudrinRenderer extends EntityRenderer<FraudrinEntity> {

    public FraudrinRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 1.3f;
    }

    @Override
    public boolean shouldRender(FraudrinEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // The base distance check runs first, and only entities that pass it reach the widened
        // frustum test below.
        if (!entity.shouldRender(camX, camY, camZ)) return false;
        FraudrinConfig cfg = FraudrinConfig.get();
        // Reach in blocks, padded by 4: action 7 uses the blast radius, 4 the spike range, and 2
        // the spear length times the entity scale, so spearLength 6 at scale 1.5 gives 13. Any
        // other action uses 12.
        double reach = switch (entity.action()) {
            case 7 -> cfg.blastRadius + 4.0;
            case 4 -> cfg.spikeRange + 4.0;
            case 2 -> cfg.spearLength * entity.scale() + 4.0;
            default -> 12.0;
        };
        // While the punishment age is under 40 ticks, the box must also cover the selfless radius,
        // because the effect over the spared entity is drawn during that window.
        if (entity.punishAge(0f) < 40f) reach = Math.max(reach, cfg.selflessRadius + 4.0);
        // inflate grows every side of the box by reach, so a reach of 12 adds 24 blocks to each
        // dimension.
        return frustum.isVisible(entity.getBoundingBox().inflate(reach));
    }

    @Override
    public ResourceLocation getTextureLocation(FraudrinEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(FraudrinEntity e, float yRot, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        FraudrinConfig cfg = FraudrinConfig.get();
        // Whole ticks plus the partial tick give a continuous time for animated layers.
        float time = e.tickCount + partial;
        Vec3 pos = e.getPosition(partial);
        // Layers are built relative to the entity's interpolated position, so the camera is passed
        // as an offset from it.
        Vec3 toCam = entityRenderDispatcher.camera.getPosition().subtract(pos);
        float bodyYaw = Mth.rotLerp(partial, e.yBodyRotO, e.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);

        int action = e.action();
        float age = e.actionAge(partial);
        double size = e.scale();

        float baseHeight = e.getType().getDimensions().height();
        float height = e.getBbHeight();
        // Action 6 raises the drawn height from the type's base height to fullSizeScale times it
        // between ages 20 and 34; with fullSizeScale 3 at age 27, ease(0.5) is 0.5 and the height
        // is twice the base. A scale below 1 is treated as 1.
        if (action == 6) { // grows towards full size
            float f = ease((age - 20f) / 14f);
            height = (float)(baseHeight * Mth.lerp(f, 1.0, Math.max(1.0, cfg.fullSizeScale)));
        }
        // The shadow follows the drawn height, so twice the base height gives a radius of 2.6.
        shadowRadius = 1.3f * height / baseHeight;

        // --- Pose targets per action ---
        float speed = Mth.clamp(e.walkAnimation.speed(partial) * 1.6f, 0f, 1f);
        // Dividing by scale slows the stride cycle for a larger body.
        float swing = e.walkAnimation.position(partial) * (float)(0.32 / size);
        // A value of -1 marks a pose as inactive, and 8 is the resting spear reach in model
        // pixels.
        float clawSwipe = -1f, spear = -1f, spearReach = 8f, stomp = -1f, blast = 0f, launch = 0f, hold = 0f;
        float toCamBodyLean = 0f;
        // The idle jaw drifts between 0.05 and 0.25 with tick count, and the cases below overwrite
        // it.
        float jaw = 0.15f + 0.1f * Mth.sin(e.tickCount * 0.05f);
        // Picks the swiping arm from the parity of game time minus the whole ticks of the action
        // age, a value that stays fixed while both advance one per tick.
        boolean leftArm = ((e.level().getGameTime() - (long)Math.floor(age)) % 2 == 0);

        // Converts blocks to pose pixels on a body 64 pixels tall, so a height of 4 gives 16.
        double pxPerBlock = 64.0 / height;
        switch (action) {
            case 1 -> {
                clawSwipe = Mth.clamp(age / 22f, 0f, 1f);
                // Each ease(a)*(1-ease(b)) product rises to 1 and falls back; here it rises over
                // ages 8 to 11 and falls over ages 14 to 22.
                float windup = ease((age - 8f) / 3f) * (1f - ease((age - 14f) / 8f));
                toCamBodyLean = 0.18f * windup;
            }
            case 2 -> {
                spear = Mth.clamp(age / 34f, 0f, 1f);
                float thrust = ease((age - 15f) / 3f) * (1f - ease((age - 25f) / 5f));
                // Thrust adds the configured spear length in pixels: thrust 1, length 3, scale 1
                // and 16 pixels per block give 8 + 48 = 56.
                spearReach = (float)(8f + thrust * cfg.spearLength * e.scale() * pxPerBlock);
                toCamBodyLean = 0.25f * thrust;
                jaw = 0.4f * thrust;
            }
            case 3 -> {
                // The jaw gapes open, then chews on a six-tick cadence while the victim is held.
                hold = ease((age - 10f) / 4f) * (1f - ease((age - 36f) / 4f));
                float gape = ease(age / 8f);
                // bite is 0 at DEVOUR_BITES[0] and every 6 ticks after, and 1 three ticks later.
                // Up to age 12 it stays 1 and leaves the gape alone.
                float bite = age > 12f ? 0.5f - 0.5f * Mth.cos((age - FraudrinEntity.DEVOUR_BITES[0]) * 6.2831855f / 6f) : 1f;
                jaw = Math.max(jaw, gape * (hold > 0.05f ? bite : 1f) * (1f - ease((age - 36f) / 6f)));
                toCamBodyLean = 0.12f * hold;
            }
            case 4 -> {
                launch = ease((age - 2f) / 8f) * (1f - ease((age - 14f) / 4f));
                toCamBodyLean = -0.1f * launch;
                jaw = 0.3f + 0.5f * launch;
            }
            case 5 -> {
                // Stomp progress runs from 0 to 1 over the first 19 ticks and switches off after
                // that.
                stomp = age <= 19f ? Mth.clamp(age / 19f, 0f, 1f) : -1f;
                // The jaw opens over ages 15 to 18 and closes over ages 22 to 30.
                jaw = 0.6f * ease((age - 18f + 3f) / 3f) * (1f - ease((age - 18f - 4f) / 8f));
            }
            case 6 -> {
                jaw = ease(age / 10f) * (1f - ease((age - 46f) / 10f));
                toCamBodyLean = -0.15f * jaw;
                blast = 0f;
            }
            case 7 -> {
                blast = ease(age / 20f) * (1f - ease((age - 80f) / 6f));
                jaw = blast > 0f ? 0f : 0f;
                toCamBodyLean = -0.1f * blast;
            }
            case 8 -> {
                toCamBodyLean = -0.22f * ease(age / 6f) * (1f - ease((age - 40f) / 15f));
                jaw = 0.5f;
            }
            default -> {}
        }

        float strain = e.strain();
        // The remaining hurt fraction goes from 1 just after a hit down to 0, and the duration
        // check keeps the division away from zero.
        float hurt = e.hurtTime > 0 && e.hurtDuration > 0
                ? Mth.clamp((e.hurtTime - partial) / e.hurtDuration, 0f, 1f) : 0f;
        float bright = brightness(e, partial, light);
        // The body fades out over the first 20 death ticks, so deathTime 10 gives alpha 0.5.
        float alpha = e.deathTime > 0
                ? 1f - Mth.clamp((e.deathTime + partial) / 20f, 0f, 1f) : 1f;
        // The entity id is the seed, so every frame passes the same seed for this entity.
        long seed = e.getId();

        Firing.FraudrinPose p = new Firing.FraudrinPose(
                speed, swing, toCamBodyLean, clawSwipe, leftArm, spear, spearReach,
                Mth.clamp(jaw, 0f, 1f), hold, launch, stomp, blast, strain, hurt, bright);
        Layers layers = new Layers();
        Firing.fraudrin(layers, null, toCam, Vec3.ZERO, forward, time, height, p, alpha, seed);

        switch (action) {
            case 4 -> {
                // Spikes grow from age 14 and reach 1 at age 20, and earlier ages give a negative
                // value.
                float grow = (age - 14f) / 6f;
                // There are six mark slots: 0 means empty, any other value is looked up as an
                // entity id, and ids not found on the client are skipped.
                for (int i = 0; i < 6; i++) {
                    int mark = e.mark(i);
                    Entity victim = mark == 0 ? null : e.level().getEntity(mark);
                    if (victim == null) continue;
                    // (-z, 0, x) is forward turned sideways, and even slots take one side and odd
                    // slots the other, at 0.22 of the height.
                    Vec3 hand = new Vec3(-forward.z, 0, forward.x).scale((i % 2 == 0 ? 1 : -1) * height * 0.22);
                    // Each pair of slots sits 0.03 of the height higher: slots 0 and 1 at 0.86, 2
                    // and 3 at 0.89, and 4 and 5 at 0.92.
                    Vec3 from = hand.add(0, height * (0.86 + 0.03 * (i / 2)), 0).subtract(forward.scale(height * 0.08));
                    // Aims at the victim's middle, expressed relative to this entity like the rest
                    // of the layers.
                    Vec3 to = victim.getPosition(partial).add(0, victim.getBbHeight() * 0.5, 0).subtract(pos);
                    Firing.fraudrinSpike(layers, null, toCam, from, to, grow, 1.2 * size, bright);
                }
            }
            // The quake calls shift age so their timelines start at age 18, and action 6 adds a
            // second ring from age 30 with a different seed.
            case 5 -> Firing.droleQuake(layers, null, toCam, forward.scale(e.getBbWidth() * 0.3),
                    age - 18f, 20f, (float)(cfg.stompRadius * size), false, seed);
            case 6 -> {
                Firing.droleQuake(layers, null, toCam, Vec3.ZERO, age - 18f, 34f,
                        (float)(8.0 * cfg.fullSizeScale), false, seed);
                Firing.droleQuake(layers, null, toCam, Vec3.ZERO, age - 30f, 24f,
                        (float)(cfg.stompRadius * cfg.fullSizeScale), false, seed + 3);
            }
            case 7 -> Firing.fraudrinBlast(layers, null, toCam, new Vec3(0, height * 0.65, 0),
                    age - 80f, 22f, (float) cfg.blastRadius, seed);
            default -> {}
        }

        float punish = e.punishAge(partial);
        // Draws only within the first 40 ticks of the punishment age, the same window shouldRender
        // allows for.
        if (punish >= 0f && punish < 40f) {
            Entity spared = e.level().getEntity(e.punished());
            if (spared != null) {
                Vec3 head = spared.getPosition(partial).add(0, spared.getBbHeight() + 0.1, 0).subtract(pos);
                Firing.fraudrinAmnesia(layers, null, toCam, head, punish, 40f, seed);
            }
        }

        // All layers are written at once with the current pose matrix, and super.render then adds
        // the base renderer's extras such as the name tag.
        layers.emit(buffers, pose.last().pose());
        super.render(e, yRot, partial, pose, buffers, light);
    }

    /** Turns the packed light into a brightness that never drops below 0.42. */
    private static float brightness(FraudrinEntity entity, float partial, int light) {
        if (entity.level() instanceof ClientLevel level) {
            DimensionType dimension = level.dimensionType();
            float block = LightTexture.getBrightness(dimension, LightTexture.block(light));
            float sky = LightTexture.getBrightness(dimension, LightTexture.sky(light))
                    * level.getSkyDarken(partial);
            // Maps light into 0.42 to 1: full darkness gives 0.42, and a block brightness of 0.5
            // gives 0.71. Sky light is first reduced by the level's sky darkening.
            return 0.42f + 0.58f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        // Outside a client level the effects are drawn at full brightness.
        return 1f;
    }

    /**
     * Smoothstep clamps to 0..1 and eases both ends, so 0.25 maps to about 0.156 and 0.5 to 0.5.
     */
    private static float ease(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}
