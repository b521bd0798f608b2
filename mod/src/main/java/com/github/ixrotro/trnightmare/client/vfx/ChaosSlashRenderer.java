package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.ChaosSlashEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders a {@link ChaosSlashEntity} as a rainbow crescent that sweeps open across
 *  the slash's plane over {@link #SWEEP_TICKS} and then fades out. Two layers are
 *  drawn: a wide faint under-wash and a brighter, tighter core. */
public class ChaosSlashRenderer extends EntityRenderer<ChaosSlashEntity> {

    private static final int SEGMENTS = 32;
    /** Fixed crescent half-angle (rad). */
    private static final float HALF_ARC = 1.3089969f; // ≈75°
    /** Ticks over which the crescent sweeps from one end to the other. */
    private static final float SWEEP_TICKS = 3f;
    /** How far the crescent is pushed back along the local -Z axis. */
    private static final float PIVOT_BACK = 1.5f;

    public ChaosSlashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(ChaosSlashEntity slash) {
        return AsrielVfxDraw.SOFT;
    }

    @Override
    public void render(ChaosSlashEntity slash, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int pLight) {
        float t = slash.tickCount + partialTick;
        // The slash lives for 9 ticks. At t = 4.5, fade = 0.5^1.2 ≈ 0.44.
        float life = 9f;
        // Fade out over the life; the 1.2 exponent holds it bright a little longer.
        float fade = (float) Math.pow(Mth.clamp(1f - t / life, 0f, 1f), 1.2f);
        // From t >= 9 onward fade is 0, so nothing is drawn.
        if (fade <= 0f) return;

        // For example, t = 1.5 gives sp = 0.5, so half the crescent is shown.
        float sp = Mth.clamp(t / SWEEP_TICKS, 0f, 1f);         // sweep 0→1 over SWEEP_TICKS
        float radius = slash.getScale() * 0.85f;               // crescent outer radius (blocks)

        pose.pushPose();
        // Orient along the slash direction, then roll about the forward axis.
        AsrielVfxDraw.orient(pose, slash.getDirYaw(), slash.getDirPitch());
        pose.mulPose(Axis.ZP.rotationDegrees(slash.getRoll()));
        // This translate comes after the rotations, so the push-back runs along the slash's own
        // axis rather than the world axis.
        pose.translate(0f, 0f, -PIVOT_BACK);
        VertexConsumer translucent = buffers.getBuffer(
                RenderType.entityTranslucentEmissive(AsrielVfxDraw.SOFT));

        // Crescent body: a wide faint under-wash, then a hot tight core.
        arc(pose, translucent, radius * 1.04f, 0.42f, sp, t, (int) (fade * 110), 0.55f);
        arc(pose, translucent, radius,         0.26f, sp, t, (int) (fade * 235), 0.9f);

        pose.popPose();
        super.render(slash, yaw, partialTick, pose, buffers, pLight);
    }

    /** One crescent: a flat rainbow ribbon in the local XZ plane, revealed up to
     *  {@code sp} of its length. {@code maxThickness} is the ribbon's width at its
     *  middle as a fraction of the radius; it tapers to nothing at both ends. */
    private void arc(PoseStack pose, VertexConsumer vc, float radius, float maxThickness,
                     float sp, float t, int a, float sat) {
        PoseStack.Pose pose2 = pose.last();
        // Only the segments covered by the sweep so far are drawn.
        int n = Math.max(1, Math.round(SEGMENTS * sp));
        for (int k = 0; k < n; k++) {
            quad(vc, pose2, radius, maxThickness, k / (float) SEGMENTS, (k + 1) / (float) SEGMENTS, t, a, sat);
        }
    }

    private void quad(VertexConsumer vc, PoseStack.Pose pose2,
                      float radius, float maxThickness, float u0, float u1, float t, int a, float sat) {
        // Position along the crescent runs 0 (first tip) → 1 (second tip).
        float av = Mth.lerp(u0, -HALF_ARC, HALF_ARC);
        float bv = Mth.lerp(u1, -HALF_ARC, HALF_ARC);

        // Inner edge as a fraction of the radius: thickest mid-arc, zero width at the tips.
        float w0 = 1f - maxThickness * Mth.sin(Mth.PI * u0);
        float w1 = 1f - maxThickness * Mth.sin(Mth.PI * u1);
        float y0a = radius, y0b = radius * w0;
        float y1a = radius, y1b = radius * w1;

        // The hue slides along the curve and drifts over time, so the crescent reads as
        // one continuous rainbow that rolls through the slash.
        int cA = AsrielVfxDraw.rainbow(u0 * 0.85f + t * 0.05f, sat);
        int cB = AsrielVfxDraw.rainbow(u1 * 0.85f + t * 0.05f, sat);

        // Sin gives x and cos gives z, so angle 0 points along local +Z.
        float cA0 = Mth.sin(av), cA1 = Mth.cos(av);
        float cB0 = Mth.sin(bv), cB1 = Mth.cos(bv);
        // u runs inner edge (0) → outer edge (1); v walks along the crescent.
        AsrielVfxDraw.vertex(vc, pose2, cA0 * y0b, 0f, cA1 * y0b,  0f,       u0, cA, a);
        AsrielVfxDraw.vertex(vc, pose2, cA0 * y0a, 0f, cA1 * y0a,  1f,       u0, cA, a);
        AsrielVfxDraw.vertex(vc, pose2, cB0 * y1a, 0f, cB1 * y1a,  1f,       u1, cB, a);
        AsrielVfxDraw.vertex(vc, pose2, cB0 * y1b, 0f, cB1 * y1b,  0f,       u1, cB, a);
    }
}
