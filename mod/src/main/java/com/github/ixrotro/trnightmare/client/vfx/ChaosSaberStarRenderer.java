package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.ChaosSaberStarProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;

/** Renders the star projectile as two spinning, camera-facing quads: a translucent
 *  rainbow-tinted outer star and a white core on top. */
public class ChaosSaberStarRenderer extends EntityRenderer<ChaosSaberStarProjectile> {

    private static final ResourceLocation STAR = AsrielVfxDraw.texture("saber_star");
    /** Half size of the white core in blocks; the coloured outer star is 1.8 times as large. */
    private static final float HALF_SIZE = 0.22f;

    public ChaosSaberStarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation getTextureLocation(ChaosSaberStarProjectile star) {
        return STAR;
    }

    @Override
    public void render(ChaosSaberStarProjectile star, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int pLight) {
        // Adding partialTick keeps the spin and hue smooth between ticks instead of stepping once
        // per tick.
        float t = star.tickCount + partialTick;
        float spin = t * 25f;                                  // deg/tick — a fast whirl
        // The drifting hue colours the stars; a per-star id offset staggers them so
        // several stars don't share one colour.
        int rgb = AsrielVfxDraw.rainbow(t * 0.05f + star.getId() * 0.21f, 0.80f);

        Quaternionf facing = entityRenderDispatcher.cameraOrientation();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(STAR));

        pose.pushPose();
        // This lifts the star to the middle of its hitbox so the quads centre on the entity, not
        // at its feet.
        pose.translate(0f, star.getBbHeight() * 0.5f, 0f);
        // Translucent coloured star.
        AsrielVfxDraw.billboard(pose, vc, facing, HALF_SIZE * 1.8f, HALF_SIZE * 1.8f, spin,
                rgb, 150);
        // White-hot core on top.
        AsrielVfxDraw.billboard(pose, vc, facing, HALF_SIZE, HALF_SIZE, spin, 0xFFFFFF, 255);
        // The pose is popped before super.render, so the base renderer's own drawing does not get
        // the centring offset.
        pose.popPose();
        super.render(star, yaw, partialTick, pose, buffers, pLight);
    }
}
