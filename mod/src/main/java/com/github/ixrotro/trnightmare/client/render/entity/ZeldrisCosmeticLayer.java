package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.demon.ZeldrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Draws Zeldris's head and wing VFX from the Head and Body bones' live bone-space. */
public class ZeldrisCosmeticLayer extends GeoRenderLayer<ZeldrisEntity> {

    private static final int SIGIL = 4;
    private static final int WING_STYLE = 0;
    private static final int[] PALETTE = VFXHelper.Colors.DEMON_DARKNESS[0];
    private static final float NECK_Y = 24f / 16f;
    // Small forward offset so the sigil sits just in front of the head.
    private static final float HEAD_NO_HAT_LAYER = 0.03125f;
    private static final float SIGIL_SCALE = 0.6f;
    private static final float SIGIL_ANCHOR_X = 0.125f;
    private static final float SIGIL_ANCHOR_Y = -0.4375f;

    /**
     * These hold this frame's bone poses. They stay null until the matching bone renders, and
     * draw() skips any part whose bone was not seen.
     */
    private Matrix4f head;
    private Matrix4f body;

    public ZeldrisCosmeticLayer(GeoRenderer<ZeldrisEntity> renderer) {
        super(renderer);
    }

    /**
     * Call this before each render pass. Otherwise draw() reuses the previous frame's matrices
     * when a bone is not rendered.
     */
    public void beginFrame() {
        head = null;
        body = null;
    }

    @Override
    public void renderForBone(PoseStack poseStack, ZeldrisEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Translate up to the neck height and flip with scale(-1,-1,1); the
        // head sigil is then scaled around its anchor point.
        if ("Head".equals(bone.getName())) {
            // The pose is copied so later pushes on the stack don't change the capture. The last
            // three steps scale to 60% about the anchor, keeping the anchor point fixed.
            head = new Matrix4f(poseStack.last().pose())
                    .translate(0, NECK_Y, HEAD_NO_HAT_LAYER)
                    .scale(-1f, -1f, 1f)
                    .translate(SIGIL_ANCHOR_X, SIGIL_ANCHOR_Y, 0f)
                    .scale(SIGIL_SCALE, SIGIL_SCALE, 1f)
                    .translate(-SIGIL_ANCHOR_X, -SIGIL_ANCHOR_Y, 0f);
        } else if ("Body".equals(bone.getName())) {
            // The wings have no bones of their own: parent them to the body
            // with the same flip, then let the builders place them.
            body = new Matrix4f(poseStack.last().pose())
                    .translate(0, NECK_Y, 0)
                    .scale(-1f, -1f, 1f);
        }
    }

    /** Emits the head sigil and the wing set for the bones captured this frame. */
    public void draw(MultiBufferSource buffers, float time, float wingSpread, float wingAmount) {
        if (head != null) {
            VFXHelper.Layers headLayers = new VFXHelper.Layers();
            VFXHelper.Firing.demonClanHead(headLayers, null, time,
                    SIGIL, true, 0, 0, false, true, PALETTE);
            headLayers.emit(buffers, head);
        }
        // Below 0.01, the wing set is not built at all. This covers absent wings and a fully faded
        // death.
        if (body != null && wingAmount > 0.01f) {
            VFXHelper.Layers wingLayers = new VFXHelper.Layers();
            VFXHelper.Firing.demonClanWings(wingLayers, null, time, WING_STYLE, wingSpread, wingAmount,
                    false, PALETTE);
            wingLayers.emit(buffers, body);
        }
    }
}
