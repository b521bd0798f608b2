/*
 * Each frame, reads size, power, technique and trail from the entity, picks the three-colour
 * palette and a spin sign, and sends all geometry through LimitlessRenderUtil. Drawing happens in
 * three stages: an optional trail in the travel frame, streams placed in world space and each
 * billboarded, then six billboarded layers under one camera rotation. Every push is matched by a
 * pop, so super.render receives the pose unchanged.
 */
package com.github.ixrotro.trnightmare.renders;

import com.github.ixrotro.trnightmare.entity.boundless.LimitlessOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the orb as layered camera-facing quads with orbiting sparks, plus
 * palette-tinted energy streams spread over a sphere around it (golden-angle
 * distribution) and, for technique 2, a trail behind it.
 */
public class LimitlessOrbRenderer<T extends LimitlessOrbEntity> extends EntityRenderer<T> {

    public LimitlessOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return LimitlessRenderUtil.ORB_CORE;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // Adding partialTick gives a continuous time value, so spins and pulses move smoothly
        // between ticks.
        float age = entity.tickCount + partialTick;
        float size = entity.getSize();
        float power = entity.getPower();
        int technique = entity.technique();
        int[] colors = LimitlessRenderUtil.palette(technique);
        // For technique 1 this sign reverses the two swirls and the spark orbit.
        float direction = technique == 1 ? -1.0f : 1.0f;

        // Trail behind the orb, along its travel direction
        if (technique == 2 && entity.getTrail() > 0.1f) {
            // The trail runs from -trail (the tail) to 0 (the orb), in the frame given by the
            // travel yaw and pitch.
            pose.pushPose();
            LimitlessRenderUtil.orient(pose, entity.getDirYaw(), entity.getDirPitch());
            float trail = entity.getTrail();
            // Three flat beams rolled 0, 60 and 120 degrees apart, all spinning at 9 degrees per
            // tick, read as a round streak from any side.
            for (int k = 0; k < 3; k++) {
                float roll = age * 9.0f + k * 60.0f;
                // The wide colour-0 beam fades from alpha 0 at the tail to 0.8 at the orb; the
                // narrow colour-2 beam below reaches 0.95.
                LimitlessRenderUtil.beam(pose, buffers, -trail, 0.0f, size * 0.95f, roll, -age * 0.08f,
                        colors[0], 0.0f, 0.8f);
                LimitlessRenderUtil.beam(pose, buffers, -trail, 0.0f, size * 0.4f, -roll, -age * 0.14f,
                        colors[2], 0.0f, 0.95f);
            }
            pose.popPose();
        }

        // Energy streams around the orb
        if (size > 0.3f) {
            // Streams are skipped for orbs of size 0.3 or less.
            renderStreams(pose, buffers, technique, size, age, colors);
        }

        pose.pushPose();
        // Everything until the matching pop faces the camera, so the layered quads read as a
        // sphere.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // pulse swings between 0.93 and 1.07 and scales only the core quad.
        float pulse = 1.0f + 0.07f * Mth.sin(age * 0.8f);
        // L1 outer glow
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_GLOW, size * (2.4f + power * 0.6f), 0.0f,
                colors[0], 0.55f);
        // L2 large energy swirl
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_SWIRL, size * 1.75f,
                age * 7.0f * direction, colors[0], 0.9f);
        // L3 smaller counter-rotating swirl
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_SWIRL, size * 1.3f,
                -age * 11.0f * direction + 30.0f, colors[1], 0.7f);
        // L4 orbit rings
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_RING, size * 1.45f,
                age * 2.0f, colors[2], 0.45f + 0.35f * power);
        // L5 bright pulsing core
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_CORE, size * 0.85f * pulse, 0.0f,
                colors[2], 1.0f);
        // L6 orbiting sparks
        int sparks = 4 + (int) (power * 4.0f);
        // The spark count is 4 + floor(power * 4): power 0.5 gives 6 sparks and power 1 gives 8,
        // always spaced 2π/sparks apart.
        for (int k = 0; k < sparks; k++) {
            double angle = age * 0.12f * direction + k * (Math.PI * 2.0 / sparks);
            // Orbit radius breathes between 0.9 and 1.4 times size, and each spark is offset in
            // phase by k.
            float radius = size * (1.15f + 0.25f * Mth.sin(age * 0.3f + k));
            pose.pushPose();
            // The small z offset along the billboard's normal moves the sparks off the plane of
            // the stacked layers.
            pose.translate(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.02);
            LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.SPARK, size * 0.28f,
                    age * 6.0f, colors[2], 0.9f);
            pose.popPose();
        }
        pose.popPose();

        // Called after every pop, so the base renderer sees the original pose.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Spreads 14 sparks over a sphere with the golden-angle spiral. Height steps evenly from top
     * to bottom, while the angle advances by π(3 - √5) ≈ 2.4 rad per spark, so no two line up. The
     * whole pattern turns slowly with age.
     */
    private void renderStreams(PoseStack pose, MultiBufferSource buffers, int technique,
                               float size, float age, int[] colors) {
        int count = 14;
        float reach = size * 2.6f + 1.5f;
        float golden = (float) (Math.PI * (3.0 - Math.sqrt(5.0)));
        for (int k = 0; k < count; k++) {
            // For k=0, y = 1 - (0.5/14)*2 ≈ 0.964; for k=13, y ≈ -0.964, so neither pole is hit
            // exactly.
            float y = 1.0f - ((k + 0.5f) / count) * 2.0f;
            // The max guards against a tiny negative value under the root from float rounding.
            float ring = Mth.sqrt(Math.max(0.0f, 1.0f - y * y));
            float theta = golden * k + age * 0.02f;
            float dx = Mth.cos(theta) * ring;
            float dz = Mth.sin(theta) * ring;
            // Each stream repeats every 1/0.035 ≈ 28.6 ticks, and k*0.618 staggers the streams so
            // they don't pulse in step.
            float phase = (age * 0.035f + k * 0.618f) % 1.0f;
            // Technique 1 streams flow outward, technique 2 alternates, the rest flow inward
            boolean outward = technique == 1 || (technique == 2 && k % 2 == 1);
            // Radius moves between size and reach. For size 1, reach is 4.1, so an outward stream
            // at phase 0.5 sits at 2.55.
            float radius = outward
                    ? size + (reach - size) * phase
                    : reach - (reach - size) * phase;
            // sin(π·phase) is 0 at both ends and 0.85 at mid-run, which hides the jump when phase
            // wraps from 1 back to 0.
            float alpha = Mth.sin(Mth.PI * phase) * 0.85f;
            pose.pushPose();
            pose.translate(dx * radius, y * radius, dz * radius);
            // Billboarding after the translate keeps each spark's spherical position while facing
            // it to the camera.
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            // Every third stream (k = 0, 3, 6, …) uses the bright core colour; the rest use the
            // mid colour.
            LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.SPARK, size * 0.16f,
                    age * 5.0f + k * 40.0f, (k % 3 == 0) ? colors[2] : colors[1], alpha);
            pose.popPose();
        }
    }
}
