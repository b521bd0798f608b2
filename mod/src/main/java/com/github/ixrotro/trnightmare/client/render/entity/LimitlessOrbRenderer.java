/*
 * Draws a Limitless orb entirely from quads and beams built by LimitlessRenderUtil, coloured from
 * palette entries 0 to 2 chosen by the orb's technique. Each frame it may draw a travel trail for
 * technique 2. For orbs larger than 0.3 it then draws sparks streaming along a sphere. Last comes
 * a camera-facing stack of glow, swirls, ring, core and orbiting fragments. Size scales every
 * piece, and power widens the glow, brightens the ring and adds fragments. Each stage pairs its
 * pushPose with a popPose, so every stage starts from the entity origin.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.boundless.LimitlessOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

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
        float age = entity.tickCount + partialTick;
        float size = entity.getSize();
        float power = entity.getPower();
        int technique = entity.technique();
        int[] colors = LimitlessRenderUtil.palette(technique);
        float spin = technique == 1 ? -1f : 1f; // technique 1 swirls the other way

        // Technique 2's trail is drawn in its own orientation along the travel
        // direction, before the camera-facing orb.
        if (technique == 2 && entity.getTrail() > 0.1f) {
            pose.pushPose();
            LimitlessRenderUtil.orient(pose, entity.getDirYaw(), entity.getDirPitch());
            float trailLength = entity.getTrail();
            // Three lanes 60 degrees apart, each with an outer beam in colors[0] and a thinner
            // inner beam in colors[2], spinning in opposite directions. Both run from -trailLength
            // to 0 in the frame set up by orient.
            for (int lane = 0; lane < 3; lane++) {
                float angle = age * 9f + lane * 60f;
                LimitlessRenderUtil.beam(pose, buffers, -trailLength, 0f, size * 0.95f, angle, -age * 0.08f,
                        colors[0], 0f, 0.8f);
                LimitlessRenderUtil.beam(pose, buffers, -trailLength, 0f, size * 0.4f, -angle, -age * 0.14f,
                        colors[2], 0f, 0.95f);
            }
            pose.popPose();
        }

        if (size > 0.3f) {
            renderStreams(pose, buffers, technique, size, age, colors);
        }

        pose.pushPose();
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Pulses the core between 0.93 and 1.07 of its size.
        float breath = 1f + 0.07f * Mth.sin(age * 0.8f);

        // Camera-facing orb layers: glow, two swirls, ring and core.
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_GLOW, size * (2.4f + power * 0.6f),
                0f, colors[0], 0.55f);
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_SWIRL, size * 1.75f,
                spin * age * 7f, colors[0], 0.9f);
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_SWIRL, size * 1.3f,
                -spin * age * 11f + 30f, colors[1], 0.7f);
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_RING, size * 1.45f,
                age * 2f, colors[2], 0.45f + 0.35f * power);
        LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_CORE, size * 0.85f * breath, 0f, colors[2], 1f);

        // Fragments orbit within the camera-facing plane.
        int fragments = 4 + (int)(power * 4f);
        for (int i = 0; i < fragments; i++) {
            // Fragments are evenly spaced in radians, and the whole ring turns in the spin
            // direction.
            double angle = age * 0.12f * spin + i * (2 * Math.PI / fragments);
            float radius = size * (1.15f + 0.25f * Mth.sin(age * 0.3f + i));
            pose.pushPose();
            // Each fragment is nudged 0.02 along the facing axis of the camera-facing plane.
            pose.translate(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.02);
            LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.SPARK, size * 0.28f,
                    age * 6f, colors[2], 0.9f);
            pose.popPose();
        }
        pose.popPose();

        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private void renderStreams(PoseStack pose, MultiBufferSource buffers, int technique, float size,
                               float age, int[] colors) {
        // Uses a golden-angle sphere: 14 points with y stepping from near 1 to near -1, each
        // turned about 2.4 rad from the one before. For i = 0, y = 1 - 1/14, which is about 0.929,
        // with a ring radius of about 0.371.
        int count = 14;
        float maxRadius = size * 2.6f + 1.5f;
        float golden = (float)(Math.PI * (3.0 - Math.sqrt(5.0)));
        for (int i = 0; i < count; i++) {
            float y = 1f - 2f * (i + 0.5f) / count;
            float ringRadius = Mth.sqrt(Math.max(0f, 1f - y * y));
            float theta = golden * i + age * 0.02f;
            float outX = Mth.cos(theta) * ringRadius;
            float outZ = Mth.sin(theta) * ringRadius;

            // Technique 1 pushes outward, technique 2 alternates directions, others pull inward.
            float progress = (age * 0.035f + i * 0.618f) % 1f;
            // Since && binds tighter than ||, every stream goes outward for technique 1, only the
            // odd ones do for technique 2, and none do otherwise.
            boolean outward = technique == 1 || technique == 2 && i % 2 == 1;
            float radius = outward
                    ? size + (maxRadius - size) * progress
                    : maxRadius - (maxRadius - size) * progress;
            float alpha = Mth.sin(progress * Mth.PI) * 0.85f;

            pose.pushPose();
            pose.translate(outX * radius, y * radius, outZ * radius);
            // The camera rotation is applied after the translation, so each spark faces the camera
            // at its own point on the sphere.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.SPARK, size * 0.16f,
                    age * 5f + i * 40f, i % 3 == 0 ? colors[2] : colors[1], alpha);
            pose.popPose();
        }
    }
}
