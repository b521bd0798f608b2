/*
 * Draws the short-lived Limitless/Boundless effect entities from their synced kind, technique,
 * scale, life and direction. Each frame, render turns the entity's age into a 0..1 progress and a
 * falling fade, picks the colour ramp from LimitlessRenderUtil.palette, and then stamps quads
 * whose sizes grow with progress and whose alpha follows the fade. Kind 0 is a ring aimed along
 * the entity's direction, kind 1 is a camera-facing burst over a flat ground ripple, and any other
 * kind draws nothing.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.boundless.LimitlessVfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the Limitless/Boundless effect clouds. Geometry is oriented by the entity's
 * {@link LimitlessVfxEntity#getDirYaw dirYaw / dirPitch}; expansion and fade are computed from
 * the entity's own age and life.
 */
public class LimitlessVfxRenderer extends EntityRenderer<LimitlessVfxEntity> {

    public LimitlessVfxRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(LimitlessVfxEntity entity) {
        return LimitlessRenderUtil.RIPPLE; // registry requires one; real sheets are bound per-call
    }

    @Override
    public void render(LimitlessVfxEntity entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Adding partialTick to tickCount keeps growth and spin smooth between ticks.
        float age = entity.tickCount + partialTick;
        // Dividing by at least 1 keeps a zero or negative life from dividing by zero, and the
        // clamp holds progress at 1 after the life runs out. For example, life 20 at age 10 gives
        // progress 0.5, so fade is 0.5^1.2, about 0.435.
        float progress = Mth.clamp(age / Math.max(1, entity.getLife()), 0f, 1f);
        // Hold bright early, then a soft long fade.
        float fade = (float) Math.pow(1f - progress, 1.2f);

        // The entity's scale is the base radius, and each quad multiplies it by its own growth
        // factor.
        float radius = entity.getScale();
        int[] palette = LimitlessRenderUtil.palette(entity.getTechnique());

        // This outer push is popped before super.render, so the orient and rotation calls below
        // never reach the base renderer's pose.
        pose.pushPose();
        switch (entity.getKind()) {
            case 0 -> {
                // Flat ring that bursts outward along the entity's direction.
                LimitlessRenderUtil.orient(pose, entity.getDirYaw(), entity.getDirPitch());
                // The ripple grows from 0.6 to 1.5 times the radius and turns 3 degrees per tick.
                // The ring below turns the other way at 5 degrees per tick, and its alpha is 0.8
                // of the fade.
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.RIPPLE,
                        radius * (0.6f + 0.9f * progress), age * 3f, palette[1], fade);
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_RING,
                        radius * (0.4f + 1.1f * progress), -age * 5f, palette[2], fade * 0.8f);
            }
            case 1 -> {
                // Expanding camera-facing burst.
                pose.pushPose();
                // This inner push and pop keeps the camera rotation to the four billboard quads,
                // so the ground ripple after it starts from the unrotated entity pose.
                pose.mulPose(entityRenderDispatcher.cameraOrientation());
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_GLOW,
                        radius * (0.6f + 1.4f * progress), 0f, palette[0], fade);
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_SWIRL,
                        radius * (0.5f + 1.0f * progress), age * 9f, palette[1], fade * 0.8f);
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.ORB_CORE,
                        radius * (0.5f + 0.4f * progress), 0f, palette[2], fade);
                // The spark is the one quad that shrinks, from 1.3 times the radius at the start
                // to 0.65 times it at the end.
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.SPARK,
                        radius * 1.3f * (1f - 0.5f * progress), age * 4f, palette[2], fade);
                pose.popPose();
                // A flat ground ripple to root the burst.
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                LimitlessRenderUtil.quad(pose, buffers, LimitlessRenderUtil.RIPPLE,
                        radius * (0.5f + 2.6f * progress), 0f, palette[1], fade);
            }
            default -> {
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
