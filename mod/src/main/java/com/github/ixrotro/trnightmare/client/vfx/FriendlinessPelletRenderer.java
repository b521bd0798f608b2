/*
 * Draws each pellet as one square, textured, tinted with the entity's colour and lit at full
 * brightness, that always faces the camera. render lifts the pose to the middle of the hitbox,
 * turns it to the camera and scales it by the pellet size. It then emits four corners through
 * vertex before restoring the pose stack and handing off to the base renderer.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class FriendlinessPelletRenderer extends EntityRenderer<FriendlinessPelletProjectile> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/entity/plant/friendliness_pellet.png");

    /**
     * No culling, so the single quad shows from either side.
     */
    private static final RenderType RENDER_TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    // Scale from the entity's size to the quad's size.
    private static final float TEXTURE_FILL = 1.2307693f;

    public FriendlinessPelletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(FriendlinessPelletProjectile entity) {
        return TEXTURE;
    }

    @Override
    public void render(FriendlinessPelletProjectile entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Quad edge length in blocks; for example, a size of 0.26 gives 0.26 * 1.2307693 ≈ 0.32.
        float size = entity.getSize() * TEXTURE_FILL;
        int color = entity.getColor();
        // The colour is packed as 0xRRGGBB; each shift and mask yields one 0..255 channel, and any
        // higher bits are dropped because alpha is fixed at 255.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // The push and pop pair keeps this translation, rotation and scale from reaching
        // super.render or later entities.
        pose.pushPose();
        pose.translate(0.0f, entity.getBbHeight() * 0.5f, 0.0f);
        // Billboard — the plane always faces the camera.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.scale(size, size, size);

        PoseStack.Pose last = pose.last();
        VertexConsumer vc = buffers.getBuffer(RENDER_TYPE);

        // A single quad tinted with the entity's colour, drawn full-bright.
        vertex(vc, last, -0.5f, -0.5f, 0f, 1f, r, g, b);
        vertex(vc, last, 0.5f, -0.5f, 1f, 1f, r, g, b);
        vertex(vc, last, 0.5f, 0.5f, 1f, 0f, r, g, b);
        vertex(vc, last, -0.5f, 0.5f, 0f, 0f, r, g, b);

        pose.popPose();
        // The base render runs after the pop, so its own drawing uses the entity's untilted space.
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * 0xF000F0 packs maximum block and sky light, so packedLight is ignored and the quad never
     * darkens.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float y, float u, float v, int r, int g, int b) {
        vc.addVertex(pose, x, y, 0f)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
