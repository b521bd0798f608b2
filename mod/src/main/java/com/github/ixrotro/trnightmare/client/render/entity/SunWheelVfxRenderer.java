package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.flame.SunWheelVfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Renders the sun wheel effects: the spinning ring, flame crescents, the flame wall and the burst,
 * using the models from {@link SunWheelModels} and animated alpha-sheet textures.
 */
public class SunWheelVfxRenderer extends EntityRenderer<SunWheelVfxEntity> {

    /**
     * Flame and spark arrays share this frame count; every index into them is taken modulo
     * FLAME_FRAMES, so those arrays must be exactly this long.
     */
    private static final int FLAME_FRAMES = 8;

    private static final ResourceLocation[] FLAME_RED = frames("flame_red", FLAME_FRAMES);
    private static final ResourceLocation[] FLAME_BLUE = frames("flame_blue", FLAME_FRAMES);
    private static final ResourceLocation[] SPARK_RED = frames("spark_red", FLAME_FRAMES);
    private static final ResourceLocation[] SPARK_BLUE = frames("spark_blue", FLAME_FRAMES);
    /**
     * Ring arrays are indexed modulo RING_FRAMES, so both must be exactly this long.
     */
    private static final int RING_FRAMES = 12;
    private static final ResourceLocation[] RING_RED = frames("sun_ring_red", RING_FRAMES);
    private static final ResourceLocation[] RING_BLUE = frames("sun_ring_blue", RING_FRAMES);

    private static final ResourceLocation ASH = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/sun_wheel/ash.png");

    /**
     * Packed light with block and sky light both at the maximum, so the effects ignore world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Model parts are built in sixteenths of a block; draw multiplies by this to turn a block size
     * into a model scale.
     */
    private static final float PX = 1 / 16f;

    // Flame wall particle counts.
    private static final int WALL_FLAMES = 70;
    private static final int WALL_PILLARS = 6;
    private static final int WALL_ASH = 12;

    // Sun ring flip duration, roll speed and number of rim sparks.
    private static final float RING_FLIP_TICKS = 5f;
    private static final float RING_ROLL_SPEED = 32f;
    private static final int RING_TREAD = 16;

    private final ModelPart crescent;
    private final ModelPart burst;

    public SunWheelVfxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.crescent = ctx.bakeLayer(SunWheelModels.CRESCENT);
        this.burst = ctx.bakeLayer(SunWheelModels.BURST);
        // Shrink each flame card uniformly, keeping its shape.
        scaleChildren(this.crescent.getChild("flames"), "flame", 13, 0.32f);
        scaleChildren(this.burst.getChild("corona"), "flame", 12, 0.5f);
    }

    /**
     * Builds one texture per frame, e.g. frames("flame_red", 8) gives flame_red_0.png through
     * flame_red_7.png.
     */
    private static ResourceLocation[] frames(String name, int count) {
        ResourceLocation[] out = new ResourceLocation[count];
        for (int i = 0; i < count; i++) {
            out[i] = ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/entity/sun_wheel/" + name + "_" + i + ".png");
        }
        return out;
    }

    private static void scaleChildren(ModelPart parent, String prefix, int count, float scale) {
        for (int i = 0; i < count; i++) {
            if (parent.hasChild(prefix + i)) {
                ModelPart child = parent.getChild(prefix + i);
                child.xScale = scale;
                child.yScale = scale;
                child.zScale = scale;
            }
        }
    }

    /** Deterministic pseudo-random value in [0, 1) for index {@code k} and {@code salt}. */
    private static float rand(int k, int salt) {
        // Depends only on k and salt, so the same sprite lands in the same place every frame; the
        // fractional part keeps the result in [0, 1).
        float v = Mth.sin(k * 12.9898f + salt * 78.233f) * 43758.547f;
        return v - Mth.floor(v);
    }

    @Override
    public ResourceLocation getTextureLocation(SunWheelVfxEntity entity) {
        // Per-draw textures are chosen in render; this fixed frame is only what the base renderer
        // is given.
        return FLAME_RED[0];
    }

    @Override
    public void render(SunWheelVfxEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        boolean blue = entity.isBlue();
        // Frames advance every 2 ticks, e.g. tick 13 shows flame frame (13 / 2) % 8 = 6.
        int tick = entity.tickCount + entity.getId(); // offset animation frames per entity
        float scale = entity.getScale();
        // Clamped to at least 1 so age / life never divides by zero.
        int life = Math.max(1, entity.getLife());

        // Kind 0: sun ring
        if (entity.getKind() == 0) {
            renderRing(entity, pose, buffers, age, partialTick, tick, scale, blue);
            super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }

        pose.pushPose();
        switch (entity.getKind()) {
            case 1 -> {
                // Flame crescent aimed along the effect's direction.
                orient(pose, entity);
                VertexConsumer vc = buffers.getBuffer(
                        RenderType.entityTranslucentEmissive(blue ? FLAME_BLUE[(tick / 2) % FLAME_FRAMES] : FLAME_RED[(tick / 2) % FLAME_FRAMES]));
                draw(pose, vc, this.crescent, scale * 1.4f, 1f);
            }
            case 2 -> {
                // Flame wall.
                renderWall(entity, pose, buffers, age, tick, life, blue);
            }
            case 4 -> {
                // Burst that expands and fades over its life.
                VertexConsumer vc = buffers.getBuffer(
                        RenderType.entityTranslucentEmissive(blue ? FLAME_BLUE[(tick / 2) % FLAME_FRAMES] : FLAME_RED[(tick / 2) % FLAME_FRAMES]));
                // t is the life fraction. The burst grows from 0.35 to 1.15 times scale, and its
                // alpha falls as (1 - t)^1.1.
                float t = Mth.clamp(age / life, 0f, 1f);
                float fade = (float) Math.pow(1f - t, 1.1f);
                drawBurst(pose, vc, scale * (0.35f + 0.8f * t), age, fade, 0);
                // A smaller second burst twisted 15 degrees fills the gaps of the first.
                drawBurst(pose, vc, scale * (0.25f + 0.6f * t), age, fade, 15);
            }
            case 5 -> {
                // Rolled crescent that grows early and fades over its life.
                orient(pose, entity);
                pose.mulPose(Axis.ZP.rotationDegrees(entity.getRoll() + 90f));
                VertexConsumer vc = buffers.getBuffer(
                        RenderType.entityTranslucentEmissive(blue ? FLAME_BLUE[(tick / 2) % FLAME_FRAMES] : FLAME_RED[(tick / 2) % FLAME_FRAMES]));
                float t = Mth.clamp(age / life, 0f, 1f);
                // Reaches full size at t = 1/3, e.g. t = 0.1 gives 0.6 + 0.4 * 0.3 = 0.72.
                float grow = 0.6f + 0.4f * Mth.clamp(t * 3f, 0f, 1f);
                // Alpha reaches 0 at end of life, where draw skips the crescent.
                draw(pose, vc, this.crescent, scale * 1.6f * grow, 1f - t);
            }
            default -> {
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Spinning sun ring. Before launch it lies flat; after launch it turns edge-on over
     * {@link #RING_FLIP_TICKS}, rolls, and gains side layers and sparks around its rim.
     */
    private void renderRing(SunWheelVfxEntity entity, PoseStack pose, MultiBufferSource buffers, float age,
                            float partialTick, int tick, float scale, boolean blue) {
        ResourceLocation[] ring = blue ? RING_BLUE : RING_RED;
        ResourceLocation[] sparks = blue ? SPARK_BLUE : SPARK_RED;
        float half = scale * 1.65f;
        float launch = entity.launchAge(partialTick);

        // Flip progress after launch, eased with smoothstep; roll grows with launch age.
        float flip = launch < 0f ? 0f : Mth.clamp(launch / RING_FLIP_TICKS, 0f, 1f);
        // Smoothstep easing, e.g. 1 tick after launch gives raw 0.2, eased to 0.104.
        flip = flip * flip * (3f - 2f * flip);
        // Degrees: 32 per tick, one full turn about every 11.25 ticks.
        float roll = launch < 0f ? 0f : launch * RING_ROLL_SPEED;

        // Translation of the entity origin, so rim positions can be stored relative to it.
        Vector3f base = pose.last().pose().getTranslation(new Vector3f());

        // Rim positions, filled only while flipping.
        Vector3f[] tread = new Vector3f[RING_TREAD];

        pose.pushPose();
        orient(pose, entity);
        pose.mulPose(Axis.YP.rotationDegrees(90f * flip)); // turn edge-on as the flip progresses
        pose.mulPose(Axis.ZP.rotationDegrees(roll));       // roll after launch
        // Slow counter-rotating backdrop ring.
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(-age * 1.6f));
        // Offset by 6 frames so the backdrop never shows the same frame as the main ring.
        sprite(pose, buffers, ring[(tick / 2 + 6) % RING_FRAMES], half * 1.08f, half * 1.08f, 0.6f);
        pose.popPose();
        // Before launch the spacing is zero, so the layers would overlap exactly.
        float thick = 0.1f * scale * flip;  // layer spacing grows with the flip
        for (int layer = -1; layer <= 1; layer++) {
            if (layer != 0 && flip <= 0f) {
                continue; // side layers only once flipping
            }
            pose.pushPose();
            // The 0.02 lift keeps the centre layer out of the backdrop's plane.
            pose.translate(0f, 0f, 0.02f + layer * thick);
            pose.mulPose(Axis.ZP.rotationDegrees(age * 2.4f + layer * 30f));
            // Adding RING_FRAMES keeps the index non-negative for layer -1, e.g. tick / 2 = 1
            // gives (1 - 4 + 12) % 12 = 9.
            sprite(pose, buffers, ring[(tick / 2 + layer * 4 + RING_FRAMES) % RING_FRAMES],
                    half, half, layer == 0 ? 1f : 0.75f * flip);
            pose.popPose();
        }
        if (flip > 0f) {
            float radius = half * 0.62f;
            for (int k = 0; k < RING_TREAD; k++) {
                float a = (float) (Math.PI * 2 * k / RING_TREAD);
                pose.pushPose();
                pose.translate(Mth.cos(a) * radius, Mth.sin(a) * radius, 0f);
                // Stores the rim point relative to the entity origin, so the sparks can face the
                // camera without inheriting the ring's rotation.
                tread[k] = pose.last().pose().getTranslation(new Vector3f()).sub(base);
                pose.popPose();
            }
        }
        pose.popPose();

        // Camera-facing sparks at the rim positions, drawn outside the rotated pose.
        if (flip > 0f) {
            float size = half * 0.3f * flip;
            for (int k = 0; k < RING_TREAD; k++) {
                Vector3f p = tread[k];
                float flicker = 1f + 0.12f * Mth.sin(age * 1.3f + k * 1.7f);
                // Staggering by k * 3 keeps neighbouring sparks on different frames.
                billboard(pose, buffers, sparks[(tick / 2 + k * 3) % FLAME_FRAMES], p.x(), p.y(), p.z(),
                        size * 0.75f, size * flicker, flip);
            }
        }
    }

    /**
     * Flame wall across the effect's direction: a few large flame pillars, many rising embers and
     * drifting ash, all camera-facing sprites. Rises in over 6 ticks and fades over the last 20.
     */
    private void renderWall(SunWheelVfxEntity entity, PoseStack pose, MultiBufferSource buffers, float age,
                            int tick, int life, boolean blue) {
        // rise goes 0 to 1 over the first 6 ticks. fade stays 1 until 20 ticks before the end,
        // e.g. life 60 and age 50 gives 0.5.
        float rise = Mth.clamp(age / 6f, 0f, 1f);
        float fade = Mth.clamp((life - age) / 20f, 0f, 1f);
        float halfWidth = entity.getLength() * 0.5f;
        float height = entity.getScale();  // wall height
        float yawRad = entity.getDirYaw() * ((float) Math.PI / 180f);
        // Horizontal axes of the wall: facing (fx, fz) and right (rx, rz); positions are built
        // along these without rotating the pose.
        float fx = -Mth.sin(yawRad);
        float fz = Mth.cos(yawRad);
        float rx = Mth.cos(yawRad);
        float rz = Mth.sin(yawRad);
        ResourceLocation[] sparks = blue ? SPARK_BLUE : SPARK_RED;
        // Seeding by entity id gives each wall its own layout, stable from frame to frame.
        int salt = entity.getId();

        // Large flickering flame pillars spread along the wall.
        for (int k = 0; k < WALL_PILLARS; k++) {
            // Each attribute uses a distinct salt offset so position, depth and size vary
            // independently.
            float x = (rand(k, salt + 1) * 2f - 1f) * halfWidth * 0.85f;
            float z = (rand(k, salt + 2) * 2f - 1f) * 0.4f;
            float size = (0.8f + 0.7f * rand(k, salt + 3)) * rise;
            float flicker = 1f + 0.08f * Mth.sin(age * 0.9f + k * 2f);
            // The y equals the half-height, so each pillar's base sits at the wall's foot.
            billboard(pose, buffers, sparks[(tick / 2 + k * 3) % FLAME_FRAMES], x * rx + z * fx,
                    size * flicker, x * rz + z * fz, size * 0.55f, size * flicker, fade);
        }

        // Embers rising through the wall, shrinking and fading as they climb.
        for (int k = 0; k < WALL_FLAMES; k++) {
            float x = (rand(k, salt + 11) * 2f - 1f) * halfWidth;
            float z = (rand(k, salt + 12) * 2f - 1f) * 0.9f;
            float speed = 0.012f + 0.020f * rand(k, salt + 13);
            // Speeds of 0.012 to 0.032 per tick give one climb every 31 to 83 ticks. The random
            // start staggers the embers.
            float phase = (age * speed + rand(k, salt + 14)) % 1f;
            float y = phase * height * rise;
            // Shrinks to 55% of its size at the top of the climb.
            float size = (0.16f + 0.26f * rand(k, salt + 15)) * (1f - 0.45f * phase);
            float alpha = (float) Math.pow(1f - phase, 0.6f) * fade;
            // Raised by its half-height so the ember's bottom edge sits at y.
            billboard(pose, buffers, sparks[(tick / 2 + k) % FLAME_FRAMES], x * rx + z * fx, y + size,
                    x * rz + z * fz, size * 0.6f, size, alpha);
        }

        // A few slow ash flakes rising above the wall.
        for (int k = 0; k < WALL_ASH; k++) {
            float x = (rand(k, salt + 21) * 2f - 1f) * halfWidth;
            float z = (rand(k, salt + 22) * 2f - 1f) * 1.2f;
            // One cycle takes 125 ticks, climbing from 0.5 to height + 2.5.
            float phase = (age * 0.008f + rand(k, salt + 23)) % 1f;
            float y = 0.5f + phase * (height + 2f);
            float size = 0.2f + 0.2f * rand(k, salt + 24);
            // The sine fades each flake in and out at the ends of its cycle, so the wrap is not
            // visible.
            float alpha = 0.85f * Mth.sin((float) Math.PI * phase) * fade;
            billboard(pose, buffers, ASH, x * rx + z * fx, y, x * rz + z * fz, size, size, alpha);
        }
    }

    /** Camera-facing quad stamping {@code texture} at ({@code x}, {@code y}, {@code z}) relative to the current pose. */
    private void billboard(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                           float x, float y, float z, float halfW, float halfH, float alpha) {
        // Quads this faint would round to an alpha of 2 or less, so they are skipped.
        if (alpha <= 0.01f) return;
        pose.pushPose();
        pose.translate(x, y, z);
        // Turns the quad to face the camera.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        sprite(pose, buffers, texture, halfW, halfH, alpha);
        pose.popPose();
    }

    /** Full-bright textured quad centered on the current pose origin, in the current rotation's plane. */
    private static void sprite(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                               float halfW, float halfH, float alpha) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        PoseStack.Pose last = pose.last();
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        // The bottom corners use v = 1 so the texture reads upright. The corners go around in one
        // winding order.
        vertex(vc, last, -halfW, -halfH, 0f, 1f, a);
        vertex(vc, last, halfW, -halfH, 1f, 1f, a);
        vertex(vc, last, halfW, halfH, 1f, 0f, a);
        vertex(vc, last, -halfW, halfH, 0f, 0f, a);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v,
                               int alpha) {
        // Every vertex is white and full-bright, so only the texture and alpha show.
        vc.addVertex(pose, x, y, 0f).setColor(255, 255, 255, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, 0f, 0f, 1f);
    }

    /** Draws the burst model facing the camera, twisted by {@code twist} degrees, with core and corona spinning over age. */
    private void drawBurst(PoseStack pose, VertexConsumer vc, float scale, float age, float alpha,
                           float twist) {
        pose.pushPose();
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(Axis.ZP.rotationDegrees(twist));
        // These rotations stay on the shared model part, so they are set again before every burst
        // draw.
        this.burst.getChild("core").yRot = age * 0.2f;
        this.burst.getChild("core").xRot = age * 0.13f;
        this.burst.getChild("corona").zRot = age * 0.1f;
        draw(pose, vc, this.burst, scale * 2f, alpha);
        pose.popPose();
    }

    /** Rotates the pose by the effect's direction yaw and pitch. */
    private static void orient(PoseStack pose, SunWheelVfxEntity entity) {
        pose.mulPose(Axis.YP.rotationDegrees(-entity.getDirYaw()));
        pose.mulPose(Axis.XP.rotationDegrees(entity.getDirPitch()));
    }

    private static void draw(PoseStack pose, VertexConsumer vc, ModelPart part, float scaleBlocks,
                             float alpha) {
        // Skips invisible or zero-size draws.
        if (alpha <= 0f || scaleBlocks <= 0f) {
            return;
        }
        pose.pushPose();
        // Negative y flips the model part's downward Y axis to point up, e.g. scaleBlocks 2 gives
        // 0.125 per model unit.
        pose.scale(scaleBlocks * PX, -scaleBlocks * PX, scaleBlocks * PX);
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        // Packs white with alpha in the top byte, e.g. alpha 0.5 gives 0x7FFFFFFF.
        int color = (a << 24) | 0x00FFFFFF;
        part.render(pose, vc, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
        pose.popPose();
    }
}
