/*
 * Shared, stateless helpers for the Asriel effects. They build texture paths under the mod's
 * entity/asriel folder, emit full-brightness vertices, make wrapped rainbow colors, draw
 * camera-facing quads and orient a pose by yaw and pitch. Each helper writes straight into a
 * PoseStack or VertexConsumer supplied by the caller.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public final class AsrielVfxDraw {
    /**
     * Packed light with block and sky both at maximum, so vertices written through vertex ignore
     * world lighting.
     */
    public static final int FULL_BRIGHT = 0xF000F0;
    public static final ResourceLocation SOFT = texture("soft");
    public static final ResourceLocation SOLID = texture("solid");

    private AsrielVfxDraw() {}

    public static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/asriel/" + name + ".png");
    }

    /** Always-bright rainbow color at {@code hue} (wraps). */
    public static int rainbow(float hue, float saturation) {
        // Subtracting the floor wraps any hue, including negative ones, into 0..1. For example,
        // -0.25 becomes 0.75 and 1.25 becomes 0.25.
        return Mth.hsvToRgb(hue - Mth.floor(hue), saturation, 1f);
    }

    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                              float u, float v, int rgb, int a) {
        // Alpha is clamped to 0..255. The rgb channels are masked, so any bits above the low 24 of
        // rgb are ignored.
        vc.addVertex(pose, x, y, z).setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Mth.clamp(a, 0, 255))
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /** Emits one quad centered at the pose origin, in the camera plane, with {@code spinDeg} degrees of roll. */
    public static void billboard(PoseStack pose, VertexConsumer vc, Quaternionf cameraRotation,
                                 float halfW, float halfH, float spinDeg, int rgb, int a) {
        // Fully transparent quads are skipped before any pose is pushed, so nothing is emitted.
        if (a <= 0) return;
        pose.pushPose();
        pose.mulPose(cameraRotation);
        pose.mulPose(Axis.ZP.rotationDegrees(spinDeg));
        PoseStack.Pose last = pose.last();
        // Vertices run counter-clockwise from bottom-left, and v is flipped so that texture row 0
        // lands on the top edge.
        vertex(vc, last, -halfW, -halfH, 0f, 0f, 1f, rgb, a);
        vertex(vc, last, halfW, -halfH, 0f, 1f, 1f, rgb, a);
        vertex(vc, last, halfW, halfH, 0f, 1f, 0f, rgb, a);
        vertex(vc, last, -halfW, halfH, 0f, 0f, 0f, rgb, a);
        pose.popPose();
    }

    /** Orients a pose by yaw and pitch in degrees (Mojang convention). */
    public static void orient(PoseStack pose, float yaw, float pitch) {
        // Yaw is applied before pitch, so the pitch tilts about the already-turned X axis.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
    }
}
