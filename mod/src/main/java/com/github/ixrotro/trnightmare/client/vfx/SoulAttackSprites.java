/*
 * Draws flat, textured, full-bright sprite quads for the soul vfx: quad turns a half-width,
 * half-height and alpha into four corners around the current pose origin, and vertex writes each
 * corner with white color, that alpha, no overlay, full light and a normal facing +Z.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

final class SoulAttackSprites {

    /**
     * Packed light with maximum block and sky light, so sprites ignore world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    private SoulAttackSprites() {}

    /** One quad in the pose's XY plane, centered at the pose origin, sized in blocks. */
    static void quad(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
                     float halfW, float halfH, float alpha) {
        // Nearly invisible quads are skipped entirely, so no buffer is requested for them.
        if (alpha <= 0.01f) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
        PoseStack.Pose last = pose.last();
        // Alpha is clamped before scaling, so 1.4 becomes 255 and -0.2 becomes 0.
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        // The bottom corners get v=1 and the top corners v=0, so the texture appears upright;
        // corners run counter-clockwise when seen from +Z.
        vertex(vc, last, -halfW, -halfH, 0f, 1f, a);
        vertex(vc, last, halfW, -halfH, 1f, 1f, a);
        vertex(vc, last, halfW, halfH, 1f, 0f, a);
        vertex(vc, last, -halfW, halfH, 0f, 0f, a);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int alpha) {
        vc.addVertex(pose, x, y, 0f).setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 0f, 1f);
    }
}
