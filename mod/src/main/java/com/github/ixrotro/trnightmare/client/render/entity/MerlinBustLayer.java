package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The bust layer: on the visible Body bone, draws both sides' bust shapes from {@link BustRig},
 * skinned from the texture's torso band.
 */
public class MerlinBustLayer extends GeoRenderLayer<MerlinEntity> {

    /** The torso bone the bust is drawn on. */
    private static final String BODY_BONE = "Body";

    /** Shape id passed to {@link BustRig#shapes}. */
    private static final int FEMININE_POINTED = 4185;

    private static final float TEXTURE_SIZE = 128f;

    /** Texture rows spanned by the bust art. */
    private static final float ART_TOP = 68f;
    private static final float ART_BOTTOM = 72f;

    /** Texture x ranges {x1, x2} of the front, outer and inner columns for each side. */
    private static final float[] RIGHT_FRONT = {2.5f, 7.5f};
    private static final float[] RIGHT_OUTER = {0.5f, 2.5f};
    private static final float[] RIGHT_INNER = {7.5f, 10.5f};
    private static final float[] LEFT_FRONT = {17.5f, 22.5f};
    private static final float[] LEFT_OUTER = {22.5f, 24.5f};
    private static final float[] LEFT_INNER = {14.5f, 17.5f};

    public MerlinBustLayer(GeoRenderer<MerlinEntity> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, MerlinEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // The bust is drawn only on the Body bone and is skipped while that bone is hidden, so it
        // disappears along with the torso.
        if (!BODY_BONE.equals(bone.getName()) || bone.isHidden()) return;

        float time = animatable.tickCount + partialTick;

        poseStack.pushPose();
        // The translate happens before the flip, so the 1.5 offset is applied along unflipped Y.
        poseStack.translate(0, 1.5f, 0);
        poseStack.scale(-1f, -1f, 1f);
        PoseStack.Pose pose = poseStack.last();

        // Pass 0 draws the right side; pass 1 draws the left side with the mirrored shape.
        for (int leg = 0; leg < 2; leg++) {
            boolean mirror = leg == 1;
            BustRig.Bust[] busts = BustRig.shapes(animatable, FEMININE_POINTED, mirror, partialTick, time, 0f);
            float[] front = mirror ? LEFT_FRONT : RIGHT_FRONT;
            // Vertical and horizontal side columns swap between sides: the right uses INNER and
            // OUTER, the left uses OUTER and INNER.
            float[] sideVertical = mirror ? LEFT_OUTER : RIGHT_INNER;
            float[] sideHorizontal = mirror ? LEFT_INNER : RIGHT_OUTER;

            // Rescale the parts' vertical range onto the texture's 68..72 band.
            float span = busts[busts.length - 1].bottom() - busts[0].top();
            for (BustRig.Bust bust : busts) {
                // Example: parts spanning 0..2 with one part from 1 to 2 map that part to rows
                // 70..72.
                float v1 = ART_TOP + (bust.top() - busts[0].top()) / span * (ART_BOTTOM - ART_TOP);
                float v2 = ART_TOP + (bust.bottom() - busts[0].top()) / span * (ART_BOTTOM - ART_TOP);
                // The sheet is 128 by 128, so the column and row values above are texel positions
                // on it.
                BustRig.skinRegion(pose, buffer, bust,
                        new float[]{front[0], front[1], v1, v2},
                        sideHorizontal, sideVertical, TEXTURE_SIZE, TEXTURE_SIZE, -1, packedLight, packedOverlay);
            }
        }

        poseStack.popPose();
    }
}
