/*
 * Draws an Asriel star entity as one camera-facing textured sprite whose color cycles through hues
 * over time. While the entity is falling, it registers with RainbowAfterimages, holds full size
 * and spins. Otherwise it stays unrotated and pulses in size. Ghost copies from the afterimage
 * system go through the same drawStar routine, slightly smaller and without spin, in the color
 * they are handed.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AsrielStarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class AsrielStarRenderer extends EntityRenderer<AsrielStarEntity> implements RainbowAfterimages.GhostRenderer<AsrielStarEntity> {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/asriel/star.png");
    private static final float SIZE = 1.6F;
    static final float HUE_SPEED = 0.02f;
    private static final float SPIN_SPEED = 6f;

    public AsrielStarRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void render(AsrielStarEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float time = entity.tickCount + partialTick;
        boolean falling = entity.isFalling();
        if (falling) RainbowAfterimages.track(entity);
        // The idle pulse ranges from 0.65 to 1.05. Adding the entity id offsets the phase, so
        // stars with different ids do not pulse in step.
        float pulse = falling ? 1f : 0.85f + 0.2f * Mth.sin(time * 0.5f + entity.getId());
        // The hue advances 0.02 per tick, so a full color cycle takes 50 ticks; frac wraps the sum
        // back into 0..1.
        int rgb = Mth.hsvToRgb(Mth.frac(entity.hue() + time * HUE_SPEED), 0.45f, 1f);

        drawStar(entityRenderDispatcher, poseStack, buffers, FastColor.ARGB32.color(0xFF, rgb), SIZE * pulse,
                falling ? time * SPIN_SPEED : 0f);
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public void renderGhost(AsrielStarEntity entity, PoseStack poseStack, MultiBufferSource buffers, int argb) {
        drawStar(entityRenderDispatcher, poseStack, buffers, argb, SIZE * 0.9f, 0f);
    }

    static void drawStar(EntityRenderDispatcher dispatcher, PoseStack poseStack, MultiBufferSource buffers,
                         int argb, float scale, float spin) {
        poseStack.pushPose();
        // The sprite is lifted by 0.3 of its scale before the billboard rotation, so the lift is
        // applied in the entity's frame rather than along the camera's up axis.
        poseStack.translate(0f, scale * 0.3f, 0f);
        poseStack.mulPose(dispatcher.cameraOrientation());
        // This flips the quad around after applying the camera orientation, so its front faces the
        // viewer.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        // The spin is applied after the billboard rotation, so it rolls the sprite within the
        // screen plane.
        poseStack.mulPose(Axis.ZP.rotationDegrees(spin));
        poseStack.scale(scale, scale, scale);
        AsrielFireballRenderer.sprite(buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE)),
                poseStack.last().pose(), argb);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(AsrielStarEntity entity) { return TEXTURE; }
}
