package com.github.ixrotro.trnightmare.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Shared quad-stamping for the Limitless/Boundless look. Everything here is drawn with
 * {@code entityTranslucentEmissive} at full brightness.
 *
 * <p>
 * Texture sheets and the per-technique palettes live here so the renderers all sample the same
 * colours.
 */
public final class LimitlessRenderUtil {

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private LimitlessRenderUtil() {
    }

    public static final ResourceLocation ORB_CORE  = tex("orb_core");
    public static final ResourceLocation ORB_GLOW  = tex("orb_glow");
    public static final ResourceLocation ORB_SWIRL = tex("orb_swirl");
    public static final ResourceLocation ORB_RING  = tex("orb_ring");
    public static final ResourceLocation SPARK     = tex("spark");
    public static final ResourceLocation RIPPLE    = tex("ripple");
    public static final ResourceLocation BEAM      = tex("beam");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/limitless/" + name + ".png");
    }

    // ==================== Palette ====================

    /** Per-technique {deep, mid, hot/core} ramp, indexed by technique id. */
    public static int[] palette(int technique) {
        // Any id other than 0–2 gets the last ramp. Every call builds a new array.
        return switch (technique) {
            case 0 -> new int[]{ 0x2F7BFF, 0x5FC8FF, 0xE6F7FF }; // blue → sky → ice
            case 1 -> new int[]{ 0xFF1E3C, 0xFF6A7A, 0xFFE6EA }; // red → salmon → pale pink
            case 2 -> new int[]{ 0x8A3CFF, 0xC77DFF, 0xF6EDFF }; // violet → orchid → lavender
            default -> new int[]{ 0x3E8CFF, 0x8FD8FF, 0xF2FBFF }; // azure → light blue → white
        };
    }

    // ==================== Quad stamping ====================

    /** Turns the pose to face along the given yaw and pitch. */
    public static void orient(PoseStack pose, float dirYaw, float dirPitch) {
        // Yaw is applied before pitch, so the pitch tilts the already-turned frame; swapping the
        // two calls aims the quad in a different direction.
        pose.mulPose(Axis.YP.rotationDegrees(-dirYaw));
        pose.mulPose(Axis.XP.rotationDegrees(dirPitch));
    }

    /** One emissive square in the pose's XY plane around the current origin. */
    public static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float size, float spin, int rgb, float alpha) {
        quad(pose, buffers, texture, size, size, spin, rgb, alpha);
    }

    /** One emissive rectangle in the pose's XY plane, {@code sizeU} half-wide and {@code sizeV} half-tall. */
    public static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture, float sizeU, float sizeV, float spin, int rgb, float alpha) {
        // Invisible or zero-area quads are skipped before any buffer is requested or the pose is
        // pushed.
        if (alpha <= 0f || sizeU <= 0f || sizeV <= 0f) return;

        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(spin));

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        PoseStack.Pose last = pose.last();

        // Bottom corners take V=1 and top corners V=0, so the texture's top row sits at local +Y.
        vertex(vc, last, -sizeU, -sizeV, 0f, 0f, 1f, rgb, alpha);
        vertex(vc, last, sizeU, -sizeV, 0f, 1f, 1f, rgb, alpha);
        vertex(vc, last, sizeU, sizeV, 0f, 1f, 0f, rgb, alpha);
        vertex(vc, last, -sizeU, sizeV, 0f, 0f, 0f, rgb, alpha);

        pose.popPose();
    }

    /**
     * A flat scrolling ribbon along local +Z, {@code half} wide and {@code fromZ..toZ} long.
     * The texture's V axis runs along the length, is offset by {@code scroll}, and tiles
     * end-to-end down the line; alpha fades from {@code aFrom} to {@code aTo}.
     */
    public static void beam(PoseStack pose, MultiBufferSource buffers, float fromZ, float toZ, float half, float yaw, float scroll, int rgb, float aFrom, float aTo) {
        float len = toZ - fromZ;
        // Ribbons that are reversed or shorter than 0.01 are dropped; this also keeps the
        // divisions by len below away from zero.
        if (len <= 0.01f) return;

        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(yaw));

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(BEAM));
        PoseStack.Pose last = pose.last();

        final float tile = 4f; // blocks per beam.png repeat
        // The tile grid is shifted back by the fractional scroll. Example: scroll 2.25, tile 4,
        // fromZ 0 gives start -1, so the first piece spans 0..3 with V 0.25..1.
        float phase = scroll % 1f;
        float start = fromZ - phase * tile;

        // Each tile repeat is its own quad clipped to fromZ..toZ, so V stays within 0..1 and the
        // sheet never needs to wrap.
        for (float seg = start; seg < toZ; seg += tile) {
            float z0 = Math.max(seg, fromZ);
            float z1 = Math.min(seg + tile, toZ);
            if (z1 <= z0) continue;

            // V is measured from the unclipped tile start, so clipped ends keep the texture
            // aligned with the tile grid.
            float v0 = (z0 - seg) / tile;
            float v1 = (z1 - seg) / tile;
            // Alpha follows position along the whole beam rather than the segment, so the fade
            // runs smoothly across tile seams.
            float a0 = Mth.lerp((z0 - fromZ) / len, aFrom, aTo);
            float a1 = Mth.lerp((z1 - fromZ) / len, aFrom, aTo);

            vertex(vc, last, -half, 0f, z0, 0f, v0, rgb, a0);
            vertex(vc, last, half, 0f, z0, 1f, v0, rgb, a0);
            vertex(vc, last, half, 0f, z1, 1f, v1, rgb, a1);
            vertex(vc, last, -half, 0f, z1, 0f, v1, rgb, a1);
        }

        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose last, float x, float y, float z, float u, float v, int rgb, float alpha) {
        // Alpha is clamped before scaling, so values outside 0..1 still map into 0..255.
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        vc.addVertex(last, x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(last, 0f, 1f, 0f);
    }
}
