/*
 * Draws the Angel of Death orb projectile as camera-facing rainbow ovals. Up to six trail copies
 * are drawn at the entity's stored trail points, then a dim enlarged glow and a bright core at the
 * entity itself. Colour phase and spin grow with age and are offset by entity id, so separate orbs
 * do not pulse in step. All quads go into one translucent emissive buffer with the oval texture,
 * before the base renderer runs.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AngelOfDeathOrbProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders the Angel of Death orb as a rainbow oval with a trail of fading
 * copies.
 */
public class AngelOfDeathOrbRenderer extends EntityRenderer<AngelOfDeathOrbProjectile> {
    private static final ResourceLocation OVAL = AsrielVfxDraw.texture("oval");
    private static final float HALF_WIDTH = 0.3f;
    private static final float HALF_HEIGHT = 0.45f;

    public AngelOfDeathOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(AngelOfDeathOrbProjectile entity) {
        return OVAL;
    }

    @Override
    public void render(AngelOfDeathOrbProjectile entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float age = entity.tickCount + partialTick;
        // The hue phase advances 0.04 per tick. The id offsets the phase by 0.137 and the spin by
        // 40 degrees per id.
        float phase = age * 0.04f + entity.getId() * 0.137f;
        float spin = age * 9.0f + entity.getId() * 40.0f;
        Quaternionf camera = this.entityRenderDispatcher.cameraOrientation();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(OVAL));
        Vec3 origin = entity.getPosition(partialTick);
        // Draws are lifted to half the bounding-box height so the ovals are centred on the body,
        // not the feet.
        float up = entity.getBbHeight() * 0.5f;

        // Trail ghosts (oldest first so newer ones draw on top).
        for (int i = 5; i >= 0; i--) {
            Vec3 p = entity.trailPoint(i);
            // Trail slots that are not yet filled return null and are skipped.
            if (p == null) {
                continue;
            }
            // Older copies shrink and fade. For i=5, t=6/7 gives scale of about 0.31 and alpha
            // (int)(170*1/7)=24. For i=0, t=1/7 gives scale of about 0.89 and alpha 145.
            float t = (i + 1f) / 7.0f;
            float s = 1.0f - t * 0.8f;
            pose.pushPose();
            // The pose is already at the interpolated entity position, so each trail point is
            // placed relative to that origin.
            pose.translate(p.x - origin.x, p.y - origin.y + up, p.z - origin.z);
            AsrielVfxDraw.billboard(pose, vc, camera, HALF_WIDTH * s, HALF_HEIGHT * s,
                    spin, AsrielVfxDraw.rainbow(phase - t * 0.3f, 0.8f), (int) (170 * (1.0f - t)));
            pose.popPose();
        }

        // The orb itself: a faint outer glow with a bright rainbow core.
        pose.pushPose();
        pose.translate(0.0f, up, 0.0f);
        // The glow is 1.6 times the core's size at alpha 90, drawn before the opaque core so the
        // core covers its centre.
        AsrielVfxDraw.billboard(pose, vc, camera, HALF_WIDTH * 1.6f, HALF_HEIGHT * 1.6f,
                spin, AsrielVfxDraw.rainbow(phase, 0.9f), 90);
        AsrielVfxDraw.billboard(pose, vc, camera, HALF_WIDTH, HALF_HEIGHT,
                spin, AsrielVfxDraw.rainbow(phase, 0.75f), 255);
        pose.popPose();
        // The base renderer is still called so it can add its own parts, such as the name tag.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
