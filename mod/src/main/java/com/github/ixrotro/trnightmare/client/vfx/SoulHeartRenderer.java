package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.compat.TextAnimatorCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the soul heart's break or refusal as camera-facing sprites at the heart's position.
 *
 * <p>Break: it grows in, splits into two halves that slide apart, then shatters into the shards
 * of {@code heart_shard.png}.
 *
 * <p>Refused: the same grow-in, then the halves separate and tremble, snap back into one heart
 * with a white flash, and the line is typed out above it before everything fades.
 */
final class SoulHeartRenderer {
    private SoulHeartRenderer() {
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/vfx/soul/" + name + ".png");
    }

    private static final ResourceLocation HEART = texture("heart");
    private static final ResourceLocation HEART_LEFT = texture("heart_left");
    private static final ResourceLocation HEART_RIGHT = texture("heart_right");
    private static final ResourceLocation SHARD = texture("heart_shard");
    private static final ResourceLocation GLOW = texture("glow");

    private static final String REFUSED_TEXT = "* But it refused.";
    private static final float TYPE_SPEED = 20.0f; // characters per second

    /** Blocks per heart texture. */
    private static final float HEART_BLOCKS = 0.5f;
    private static final float PX = HEART_BLOCKS / 16.0f; // blocks per texture pixel
    private static final float POP_SECONDS = 0.1f;
    private static final float SPLIT_GAP = 1.2f; // half-heart offset, in texture pixels
    private static final float SPLIT_SECONDS = 0.1f; // the snap apart

    private static final int SHARD_COUNT = 6;
    private static final float SHARD_GRAVITY = 120.0f; // texture px / s², y-down
    private static final float SHARD_FADE_SECONDS = 0.45f;

    /** Text scale and rise above the heart. */
    private static final float TEXT_SCALE = 0.6f;
    private static final float TEXT_RAISE = 13.0f;

    static void render(SoulAnimation animation, PoseStack poseStack, MultiBufferSource buffers,
                       Camera camera, Font font) {
        float t = animation.seconds();
        if (t >= animation.duration()) {
            return;
        }
        Vec3 cam = camera.getPosition();
        poseStack.pushPose();
        poseStack.translate(animation.heartPos.x() - cam.x, animation.heartPos.y() - cam.y,
                animation.heartPos.z() - cam.z);
        poseStack.mulPose(camera.rotation());
        // After the camera rotation one unit is one texture pixel and y points down, so sprite
        // offsets, shard gravity and text layout all work in y-down pixels.
        poseStack.scale(PX, -PX, PX);

        // color is read as 0xRRGGBB and higher bits are ignored; 0xFF8040 gives r=1.0, g≈0.50,
        // b≈0.25.
        float r = ((animation.color >> 16) & 0xFF) / 255.0f;
        float g = ((animation.color >> 8) & 0xFF) / 255.0f;
        float b = (animation.color & 0xFF) / 255.0f;

        if (animation.refused) {
            renderRefused(t, poseStack, buffers, font, r, g, b);
        } else {
            renderBreak(t, animation.entityId, poseStack, buffers, r, g, b);
        }
        poseStack.popPose();
    }

    // ---- the break --------------------------------------------------------

    private static void renderBreak(float t, int seed, PoseStack poseStack, MultiBufferSource buffers,
                                    float r, float g, float b) {
        Matrix4f pose = poseStack.last().pose();

        // At 1.15 s the halves stop drawing and the shards start from the heart's centre.
        if (t < 1.15f) {
            // Grow in whole, then split into halves that slide apart and hold.
            float scale = popScale(t);
            glow(buffers, pose, scale, r, g, b, 0.4f);
            if (t < 0.05f) {
                sprite(buffers, HEART, pose, 0, 0, scale, r, g, b, 1.0f);
            } else {
                // The gap opens from 0 to SPLIT_GAP between 0.05 s and 0.15 s; at t = 0.1 it is
                // 0.6 px.
                float split = SPLIT_GAP * Mth.clamp((t - 0.05f) / SPLIT_SECONDS, 0.0f, 1.0f);
                sprite(buffers, HEART_LEFT, pose, -split, 0, scale, r, g, b, 1.0f);
                sprite(buffers, HEART_RIGHT, pose, split, 0, scale, r, g, b, 1.0f);
            }
            return;
        }

        // Shards fly out and fade away by the end of the animation.
        float shardT = t - 1.15f;
        float fadeStart = 2.6f;
        // Opaque until 2.15 s, then linear to zero at 2.6 s; at t = 2.375 alpha is 0.5.
        float fade = Mth.clamp((fadeStart - t) / SHARD_FADE_SECONDS, 0.0f, 1.0f);
        // Seeded from the entity id and rebuilt every frame, so every frame replays the same shard
        // paths. Each shard draws exactly two floats in a fixed order, so adding a draw changes
        // every later shard.
        RandomSource random = RandomSource.create(seed * 31L + 7L);
        VertexConsumer consumer = buffers.getBuffer(RenderType.text(SHARD));
        for (int i = 0; i < SHARD_COUNT; i++) {
            // Six directions 60° apart, each nudged by up to 0.6 rad.
            float angle = (float) (Math.PI * 2.0 * i / SHARD_COUNT) + random.nextFloat() * 0.6f;
            float speed = 25.0f + random.nextFloat() * 20.0f; // texture px / s — a short burst
            float vx = Mth.cos(angle) * speed;
            // y is down, so -45 lifts the shard; a shard with no vertical sine part peaks at 45 /
            // 120 = 0.375 s, about 8.4 px above centre.
            float vy = Mth.sin(angle) * speed - 45.0f; // kick up, fall down
            float x = vx * shardT;
            float y = vy * shardT + 0.5f * SHARD_GRAVITY * shardT * shardT;
            // 12 frames per second; & 3 cycles four frames, each a quarter of the texture width.
            int frame = ((int) (shardT * 12.0f) + i) & 3; // each shard has its own spin
            quad(consumer, pose, x - 2.0f, y - 2.0f, x + 2.0f, y + 2.0f,
                    frame * 0.25f, 0.0f, (frame + 1) * 0.25f, 1.0f, r, g, b, fade);
        }
    }

    // ---- the refusal ------------------------------------------------------

    private static void renderRefused(float t, PoseStack poseStack, MultiBufferSource buffers, Font font,
                                      float r, float g, float b) {
        Matrix4f pose = poseStack.last().pose();
        // Fades out over the last second, from 7 s to 8 s.
        float fade = 1.0f - Mth.clamp((t - 7.0f) / 1.0f, 0.0f, 1.0f);
        // The whole thing settles smaller as it fades.
        float scale = popScale(t) * (0.6f + 0.4f * fade);

        float splitAt = 0.68f; // after the hold
        float crackAt = 4.65f; // shakes, then snaps back together
        // fade only reaches alpha in the last branch; before 4.65 s it is still 1, so the first
        // two branches can ignore it.
        if (t < splitAt) {
            glow(buffers, pose, scale, r, g, b, 0.4f);
            sprite(buffers, HEART, pose, 0, 0, scale, r, g, b, 1.0f);
        } else if (t < crackAt) {
            // Two whole halves.
            float split = Mth.clamp((t - splitAt) / SPLIT_SECONDS, 0.0f, 1.0f);
            // Added to the left half and subtracted from the right so they shake against each
            // other; times split, it stays zero until the halves part.
            float tremble = Mth.sin(t * 70.0f) * 0.3f * split; // tiny, out of phase
            glow(buffers, pose, scale, r, g, b, 0.25f);
            sprite(buffers, HEART_LEFT, pose, -SPLIT_GAP * split + tremble, 0, scale, r, g, b, 1.0f);
            sprite(buffers, HEART_RIGHT, pose, SPLIT_GAP * split - tremble, 0, scale, r, g, b, 1.0f);
        } else {
            // The single heart, whole again, with a white flash that settles back to its color.
            float since = t - crackAt;
            // Flash runs 1 → 0 over 0.35 s: the heart starts 1.3× larger and white, the glow up to
            // twice its size.
            float flash = 1.0f - Mth.clamp(since / 0.35f, 0.0f, 1.0f);
            float s = scale * (1.0f + 0.3f * flash);
            glow(buffers, pose, s * (1.0f + flash), r, g, b, (0.4f + 0.6f * flash) * fade);
            sprite(buffers, HEART, pose, 0, 0, s, Mth.lerp(flash, r, 1), Mth.lerp(flash, g, 1),
                    Mth.lerp(flash, b, 1), fade);
        }

        // Text starts 0.35 s after the crack, once the flash has settled.
        if (t >= 5.0f) {
            renderRefusedText(t - 5.0f, fade, poseStack, buffers, font);
        }
    }

    private static void renderRefusedText(float sinceText, float fade, PoseStack poseStack,
                                          MultiBufferSource buffers, Font font) {
        Component text;
        if (TextAnimatorCompat.isLoaded()) {
            // Text Animator types the line out itself.
            text = Component.literal("<typewriter>" + REFUSED_TEXT);
        } else {
            // +1 shows the first character at once; after 0.5 s 11 characters show, and all 17
            // after 0.8 s.
            int chars = Math.min(REFUSED_TEXT.length(), (int) (sinceText * TYPE_SPEED) + 1);
            text = Component.literal(REFUSED_TEXT.substring(0, chars));
        }
        poseStack.pushPose();
        poseStack.translate(0, -TEXT_RAISE, 0);
        poseStack.scale(TEXT_SCALE, TEXT_SCALE, TEXT_SCALE);
        // Font treats an alpha below 4 as fully opaque, so the floor stops faded text from popping
        // back in.
        int alpha = Math.max(4, (int) (fade * 255.0f));
        // Centred on the full line's width, not the typed part, so typing grows rightwards instead
        // of re-centring.
        font.drawInBatch(text, -font.width(REFUSED_TEXT) / 2.0f, -font.lineHeight, (alpha << 24) | 0xFFFFFF,
                false, poseStack.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    // ---- motion -----------------------------------------------------------

    /**
     * Grows linearly from 0.6 to full size over {@link #POP_SECONDS}.
     */
    private static float popScale(float t) {
        // t = 0.05 gives k = 0.5 and scale 0.8.
        float k = Mth.clamp(t / POP_SECONDS, 0.0f, 1.0f);
        return 0.6f + 0.4f * k;
    }

    // ---- quads ------------------------------------------------------------

    private static void glow(MultiBufferSource buffers, Matrix4f pose, float scale,
                             float r, float g, float b, float alpha) {
        // 32 px across at scale 1, twice the heart sprite.
        float s = 16.0f * scale;
        quad(buffers.getBuffer(RenderType.text(GLOW)), pose, -s, -s, s, s, 0, 0, 1, 1, r, g, b, alpha);
    }

    private static void sprite(MultiBufferSource buffers, ResourceLocation texture, Matrix4f pose,
                               float ox, float oy, float scale, float r, float g, float b, float alpha) {
        // 16 px across at scale 1: one heart texture, HEART_BLOCKS in the world.
        float s = 8.0f * scale;
        quad(buffers.getBuffer(RenderType.text(texture)), pose, ox - s, oy - s, ox + s, oy + s,
                0, 0, 1, 1, r, g, b, alpha);
    }

    private static void quad(VertexConsumer consumer, Matrix4f pose,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1,
                             float r, float g, float b, float a) {
        int light = LightTexture.FULL_BRIGHT;
        consumer.addVertex(pose, x0, y0, 0).setColor(r, g, b, a).setUv(u0, v0).setLight(light);
        consumer.addVertex(pose, x0, y1, 0).setColor(r, g, b, a).setUv(u0, v1).setLight(light);
        consumer.addVertex(pose, x1, y1, 0).setColor(r, g, b, a).setUv(u1, v1).setLight(light);
        consumer.addVertex(pose, x1, y0, 0).setColor(r, g, b, a).setUv(u1, v0).setLight(light);
    }
}
