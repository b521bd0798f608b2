/*
 * Static helpers for the orb renderer: texture locations under the mod's limitless folder,
 * per-technique palettes, a yaw/pitch orientation and two geometry emitters. quad and beam both
 * push a roll around Z and take an entityTranslucentEmissive buffer for their texture. They write
 * vertices through vertex() and then pop, leaving the caller's pose as it was. vertex turns an RGB
 * int and a float alpha into byte colour, with full brightness, no overlay and a fixed normal.
 */
package com.github.ixrotro.trnightmare.renders;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class LimitlessRenderUtil {

    public static final ResourceLocation ORB_CORE = tex("orb_core");
    public static final ResourceLocation ORB_GLOW = tex("orb_glow");
    public static final ResourceLocation ORB_SWIRL = tex("orb_swirl");
    public static final ResourceLocation ORB_RING = tex("orb_ring");
    public static final ResourceLocation SPARK = tex("spark");
    public static final ResourceLocation RIPPLE = tex("ripple");
    public static final ResourceLocation BEAM = tex("beam");

    /**
     * Same packed full-bright light (0xF000F0) as in the eyes layer; every vertex uses it.
     */
    private static final int FULL_BRIGHT = 15728880;

    private LimitlessRenderUtil() {
    }

    /**
     * For example, tex("spark") yields trnightmare:textures/entity/limitless/spark.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/limitless/" + name + ".png");
    }

    /** Palette per technique: {dark outer base, mid energy, bright core} */
    public static int[] palette(int technique) {
        // A new array is built on every call; any technique outside 0–2, including negative ones,
        // gets the default palette.
        return switch (technique) {
            case 0 -> new int[]{0x2F7BFF, 0x5FC8FF, 0xE6F7FF};
            case 1 -> new int[]{0xFF1E3C, 0xFF6A7A, 0xFFE6EA};
            case 2 -> new int[]{0x8A3CFF, 0xC77DFF, 0xF6EDFF};
            default -> new int[]{0x3E8CFF, 0x8FD8FF, 0xF2FBFF};
        };
    }

    /**
     * Yaw is applied first, around Y and negated; pitch then turns around X inside that yawed
     * frame, and swapping the two would give a different direction.
     */
    public static void orient(PoseStack pose, float yaw, float pitch) {
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
    }

    /** Emissive textured quad in the local XY plane. spin = roll around Z in degrees. */
    public static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                            float half, float spin, int rgb, float alpha) {
        // A square quad: half is both half-width and half-height, so the side is 2*half.
        quad(pose, buffers, texture, half, half, spin, rgb, alpha);
    }

    public static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                            float halfX, float halfY, float spin, int rgb, float alpha) {
        // Nothing is drawn for zero or negative alpha or size, which avoids emitting invisible or
        // degenerate quads.
        if (alpha <= 0.0f || halfX <= 0.0f || halfY <= 0.0f) {
            return;
        }
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(spin));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        PoseStack.Pose last = pose.last();
        // The bottom edge (-halfY) takes v=1 and the top takes v=0, so the texture appears
        // upright, with corners wound in one continuous order.
        vertex(vc, last, -halfX, -halfY, 0.0f, 0.0f, 1.0f, rgb, alpha);
        vertex(vc, last, halfX, -halfY, 0.0f, 1.0f, 1.0f, rgb, alpha);
        vertex(vc, last, halfX, halfY, 0.0f, 1.0f, 0.0f, rgb, alpha);
        vertex(vc, last, -halfX, halfY, 0.0f, 0.0f, 0.0f, rgb, alpha);
        pose.popPose();
    }

    /** Scrolling emissive streak along Z from {@code fromZ} to {@code toZ}, alpha fading between the ends. */
    public static void beam(PoseStack pose, MultiBufferSource buffers, float fromZ, float toZ,
                            float halfWidth, float roll, float scroll, int rgb,
                            float alphaFrom, float alphaTo) {
        // Reversed or near-empty spans are skipped, which also keeps the lerp below from dividing
        // by a near-zero length.
        float length = toZ - fromZ;
        if (length <= 0.01f) {
            return;
        }
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(BEAM));
        PoseStack.Pose last = pose.last();

        // One texture repeat covers 4 units along Z.
        float tile = 4.0f;
        // The scroll fraction shifts where the tiles start. For example, scroll 0.25 gives offset
        // 1, so the first tile starts at fromZ - 1.
        float offset = (scroll % 1.0f) * tile;
        for (float start = fromZ - offset; start < toZ; start += tile) {
            // Each tile is clipped to [fromZ, toZ], so the first and last segments may be partial
            // tiles.
            float z0 = Math.max(start, fromZ);
            float z1 = Math.min(start + tile, toZ);
            if (z1 <= z0) {
                continue;
            }
            // v measures position inside the tile. Continuing the example, z0 = fromZ gives v0 =
            // (1)/4 = 0.25.
            float v0 = (z0 - start) / tile;
            float v1 = (z1 - start) / tile;
            // Alpha is interpolated linearly by the fraction of the beam's length reached at each
            // end of the segment.
            float a0 = Mth.lerp((z0 - fromZ) / length, alphaFrom, alphaTo);
            float a1 = Mth.lerp((z1 - fromZ) / length, alphaFrom, alphaTo);
            // The streak lies flat in the XZ plane (y = 0), so the roll applied above decides
            // which way it faces.
            vertex(vc, last, -halfWidth, 0.0f, z0, 0.0f, v0, rgb, a0);
            vertex(vc, last, halfWidth, 0.0f, z0, 1.0f, v0, rgb, a0);
            vertex(vc, last, halfWidth, 0.0f, z1, 1.0f, v1, rgb, a1);
            vertex(vc, last, -halfWidth, 0.0f, z1, 0.0f, v1, rgb, a1);
        }
        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int rgb, float alpha) {
        // Alpha is clamped to 0–1 and truncated to a byte: 0.5 becomes 127, and 1.2 becomes 255.
        int alphaByte = (int) (Mth.clamp(alpha, 0.0f, 1.0f) * 255.0f);
        // The RGB channels are taken from bits 16–23, 8–15 and 0–7; for example, 0x2F7BFF becomes
        // 47, 123 and 255.
        vc.addVertex(pose, x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alphaByte)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }
}
