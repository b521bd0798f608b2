/*
 * Draws the fireball by pushing the pose stack, lifting, turning to the camera and scaling, then
 * writing one textured quad into a translucent emissive buffer before popping the stack. sprite()
 * and corner() build that quad from four vertices in a fixed order with a white or given tint and
 * fixed full light, so the scene's packedLight is not used for it. The base renderer's drawing
 * runs last, on the restored stack.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AsrielFireballEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Draws the fireball as a full-bright sprite facing the camera; {@link #sprite} is shared by the other Asriel sprites. */
public class AsrielFireballRenderer extends EntityRenderer<AsrielFireballEntity> {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/asriel/fireball.png");
    private static final float SIZE = 1.2F;

    public AsrielFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AsrielFireballEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        // Lifts the sprite's centre 0.36 blocks (1.2 × 0.3) above the entity's origin; translating
        // before the rotation keeps this lift vertical in world space.
        poseStack.translate(0f, SIZE * 0.3f, 0f);
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Scaling after the camera rotation makes the unit quad 1.2 blocks across, so corners at
        // ±0.5 land at ±0.6.
        poseStack.scale(SIZE, SIZE, SIZE);
        sprite(buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE)), poseStack.last().pose(), 0xFFFFFFFF);
        poseStack.popPose();
        // Called after popPose, so the base drawing sees the stack without the sprite's lift,
        // rotation and scale.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** A unit quad centred on the origin, the whole texture tinted {@code argb}, full bright. */
    static void sprite(VertexConsumer consumer, Matrix4f matrix, int argb) {
        // Corners run counter-clockwise from bottom-left, four per quad, with v = 1 at the bottom
        // so the texture shows upright.
        corner(consumer, matrix, -0.5f, -0.5f, 0f, 1f, argb);
        corner(consumer, matrix, 0.5f, -0.5f, 1f, 1f, argb);
        corner(consumer, matrix, 0.5f, 0.5f, 1f, 0f, argb);
        corner(consumer, matrix, -0.5f, 0.5f, 0f, 0f, argb);
    }

    private static void corner(VertexConsumer consumer, Matrix4f matrix, float x, float y, float u, float v, int argb) {
        // 15_728_880 is the packed full-bright light value, so the sprite ignores the scene's
        // lighting; the normal is fixed since the quad always faces the camera.
        consumer.addVertex(matrix, x, y, 0f).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15_728_880).setNormal(0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(AsrielFireballEntity entity) {
        return TEXTURE;
    }
}
