package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielVfxMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Mega Buster beam and Stellar Wrath lance, drawn as three nested translucent emissive cylinders
 * (outer glow, main colour, near-white core), every face its own quad.
 */
public class AsrielBeamRenderer extends EntityRenderer<AsrielBeamEntity> {

    /**
     * Each cylinder is 16 sides by 24 lengthwise segments, so 384 quads; the three nested layers
     * come to 1152 quads per beam.
     */
    private static final int SIDES = 16;
    private static final int LENGTH_SEGMENTS = 24;

    /**
     * The radius grows from zero to full over the first 4 ticks.
     */
    private static final float GROW_TICKS = 4f;
    private static final float BUSTER_FADE_TICKS = 6f;

    public AsrielBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(AsrielBeamEntity entity) {
        return AsrielVfxDraw.SOLID;
    }

    @Override
    public boolean shouldRender(AsrielBeamEntity beam, Frustum frustum, double x, double y, double z) {
        // Always drawn: the geometry is mounted at the owner's aim point and runs the full beam
        // length, far outside the entity's own box, so frustum culling by that box could hide a
        // visible beam.
        return true;
    }

    @Override
    public void render(AsrielBeamEntity beam, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float t = beam.tickCount + partialTick;
        // Kind 0 is the Buster; every other kind takes the lance path (no fade-out, reversed hue
        // flow).
        boolean busterBeam = beam.getKind() == 0;
        float yaw = beam.getDirYaw();
        float pitch = beam.getDirPitch();
        // Held-view suppression for THIS first-person viewer only. Everyone else sees the full beam.
        float alphaMul = 1f;
        float startOffset = 0f;

        pose.pushPose();

        // Mount the beam at the owner's current aim point and direction so it follows the owner.
        LivingEntity owner = beam.getOwner();
        if (owner != null) {
            Vec3 look = owner.getViewVector(partialTick);
            Vec3 start = AsrielBeamEntity.origin(owner, look);
            // Carry the beam along with the owner's interpolated movement within the tick
            Vec3 lerped = owner.getPosition(partialTick);
            // The offset between the owner's interpolated and current position, so the start point
            // moves smoothly between ticks.
            Vec3 eyeDelta = lerped.subtract(owner.position());
            start = start.add(eyeDelta);

            // Express the aim point relative to the beam entity's interpolated render position.
            Vec3 epos = beam.getPosition(partialTick);
            // The pose is already at the beam entity's interpolated position, so only the
            // difference to the aim point is applied.
            pose.translate(start.x - epos.x, start.y - epos.y, start.z - epos.z);

            float[] yp = AsrielVfxMath.yawPitch(look);
            yaw = yp[0];
            pitch = yp[1];

            // Held-view suppression: the owner's eyes are inside this beam, so draw it short + translucent for them
            // alone
            Minecraft mc = Minecraft.getInstance();
            if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                // The near part is skipped for the owner's own first-person camera; for example,
                // width 2 starts the drawing 1.2 blocks out.
                startOffset = beam.getWidth() * 0.6f;
                alphaMul = 0.45f;
            }
        }

        AsrielVfxDraw.orient(pose, yaw, pitch);

        float grow = Mth.clamp(t / GROW_TICKS, 0f, 1f);
        if (busterBeam) {
            // The Buster fades out over the 6 ticks before tick 40; for example, t = 37 gives a
            // multiplier of 0.5, and from t = 40 on it is 0.
            alphaMul *= Mth.clamp((40f - t) / BUSTER_FADE_TICKS, 0f, 1f);
        }
        // a tiny gentle throb so the beam feels alive rather than a static tube
        float pulse = 1f + 0.06f * Mth.sin(t * 0.8f);
        // Track the synced width, scaled by the grow-in
        float base = beam.getWidth() * 0.5f * grow * pulse;
        float length = beam.getLength();

        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(AsrielVfxDraw.SOLID));
        PoseStack.Pose last = pose.last();
        // Alpha is truncated to an int; with the first-person multiplier of 0.45 the layers get
        // 31, 74 and 101.
        cylinder(vc, last, base * 1.10f, startOffset, length, t, busterBeam, 0.90f, (int) (70f * alphaMul)); // soft outer glow
        cylinder(vc, last, base * 0.80f, startOffset, length, t, busterBeam, 0.85f, (int) (165f * alphaMul)); // main color
        cylinder(vc, last, base * 0.42f, startOffset, length, t, busterBeam, 0.18f, (int) (225f * alphaMul)); // near-white core

        pose.popPose();
        super.render(beam, entityYaw, partialTick, pose, buffers, light);
    }

    /** An open cylinder of radius {@code r} along +Z, from {@code zStart} to {@code zEnd}. */
    private void cylinder(VertexConsumer vc, PoseStack.Pose last, float r, float zStart, float zEnd,
                          float age, boolean busterBeam, float saturation, int a) {
        // This skips a layer at tick 0, where the radius is 0, and once the fade has reached alpha
        // 0.
        if (a <= 0 || r <= 0f) return;
        for (int k = 0; k < LENGTH_SEGMENTS; k++) {
            float z0 = Mth.lerp(k / (float) LENGTH_SEGMENTS, zStart, zEnd);
            float z1 = Mth.lerp((k + 1) / (float) LENGTH_SEGMENTS, zStart, zEnd);
            // Colour position is the fraction of the full length from the entity, not from zStart,
            // so clipping the first-person start does not shift the colours.
            int c0 = color((z0 / zEnd), age, busterBeam, saturation);
            int c1 = color((z1 / zEnd), age, busterBeam, saturation);
            for (int j = 0; j < SIDES; j++) {
                float a0 = (float) (2.0 * Math.PI * j / SIDES);
                float a1 = (float) (2.0 * Math.PI * (j + 1) / SIDES);
                float x0 = Mth.cos(a0) * r, y0 = Mth.sin(a0) * r;
                float x1 = Mth.cos(a1) * r, y1 = Mth.sin(a1) * r;
                // Each face is its own quad
                AsrielVfxDraw.vertex(vc, last, x0, y0, z0, 0f, 0f, c0, a);
                AsrielVfxDraw.vertex(vc, last, x1, y1, z0, 1f, 0f, c0, a);
                AsrielVfxDraw.vertex(vc, last, x1, y1, z1, 1f, 1f, c1, a);
                AsrielVfxDraw.vertex(vc, last, x0, y0, z1, 0f, 1f, c1, a);
            }
        }
    }

    /** Rainbow hue along the beam, cycling over time: forward for the Buster, backward for the lance. */
    private int color(float along, float age, boolean busterBeam, float saturation) {
        // Buster: 0.4 of a hue cycle spans the beam, advancing 0.05 per tick. Lance: 1.5 cycles
        // span it, running backward at 0.06 per tick.
        float hue = busterBeam
                ? 0.05f * age + 0.40f * along
                : 1.5f * along - 0.06f * age;
        return AsrielVfxDraw.rainbow(hue, saturation);
    }

}
