package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Full-bright textured vertices and quads for the soul effects (shields, beams): a colour
 * {@code rgb} with its own alpha, no overlay and an upward normal.
 */
public final class SoulQuadDraw {
    private static final int FULL_BRIGHT = 15_728_880;

    private SoulQuadDraw() {
    }

    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                              float u, float v, int rgb, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
        vc.addVertex(pose, x, y, z)
                .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** One quad from four corners in order, the texture spanning (u0, v0) to (u1, v1). */
    public static void quad(VertexConsumer vc, PoseStack.Pose pose,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float x2, float y2, float z2, float x3, float y3, float z3,
                            float u0, float v0, float u1, float v1, int rgb, float alpha) {
        vertex(vc, pose, x0, y0, z0, u0, v0, rgb, alpha);
        vertex(vc, pose, x1, y1, z1, u1, v0, rgb, alpha);
        vertex(vc, pose, x2, y2, z2, u1, v1, rgb, alpha);
        vertex(vc, pose, x3, y3, z3, u0, v1, rgb, alpha);
    }
}
