/*
 * Draws feathered wings on a player's back, anchored to the body model part so they follow its
 * rotation. They are drawn only when the wing render type is ready, the player is visible, and
 * either the hyper-death state or the dev cosmetic applies. Each side gets seven quads fanned from
 * a low angle to a high one, longest in the middle, all swinging together with one sine flap. With
 * shaders active, the same geometry goes through VFXHelper layers with white roots and rainbow
 * tips. Otherwise, plain quads carrying only position and UV go into the wings render type.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;
import com.github.ixrotro.trnightmare.client.event.DevWingsCosmetic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AsrielWingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Feathers per wing. t = i / (FEATHERS - 1) spans 0..1, so this must stay above 1 to avoid
     * dividing by zero.
     */
    private static final int FEATHERS = 7;
    private static final float ROOT_X = 0.1f;
    private static final float ROOT_Y = 0.22f;
    private static final float ROOT_Z = 0.16f;
    /**
     * Fan limits in degrees. A feather's direction has y = -sin(angle), so higher angles swing the
     * tip toward negative y.
     */
    private static final float LOWEST_ANGLE = -25f;
    private static final float HIGHEST_ANGLE = 80f;
    /**
     * Lengths are lerped by sin(t·π), so the two outer feathers are 0.9 long and the middle one (i
     * = 3, t = 0.5) reaches the full 1.9.
     */
    private static final float SHORT_FEATHER = 0.9f;
    private static final float LONG_FEATHER = 1.9f;
    private static final float FEATHER_WIDTH = 0.42f;
    private static final float BACK_SWEEP = 0.35f;
    private static final float FLAP_DEGREES = 9f;
    private static final float FLAP_SPEED = 0.12f;

    public AsrielWingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (!AsrielRenderTypes.wingsReady() || player.isInvisible()
                || (!AsrielClientState.isHyperDeath(player) && !DevWingsCosmetic.shouldRender(player))) {
            return;
        }
        poseStack.pushPose();
        getParentModel().body.translateAndRotate(poseStack);
        // The flap swings every feather by up to ±9 degrees. At 0.12 radians per tick, one full
        // beat takes about 52 ticks (2π / 0.12 ≈ 52.4).
        float flap = Mth.sin(ageInTicks * FLAP_SPEED) * FLAP_DEGREES;
        // This is captured after the body transform, so every feather position below is in
        // body-part space.
        Matrix4f matrix = poseStack.last().pose();

        // With shaders active, feathers go through the layered VFX path, fading from white at the root
        // to a shifting rainbow at the tip.
        if (ShaderCompat.shadersEnabledCached()) {
            shaderFeathers(buffers, matrix, flap, ageInTicks);
            poseStack.popPose();
            return;
        }
        VertexConsumer consumer = buffers.getBuffer(AsrielRenderTypes.wings());
        // side is -1 and then 1. It mirrors both the root's x offset and the x of the feather
        // direction for the two wings.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < FEATHERS; i++) {
                float t = i / (float) (FEATHERS - 1);
                float angle = (Mth.lerp(t, LOWEST_ANGLE, HIGHEST_ANGLE) + flap) * Mth.DEG_TO_RAD;
                float length = Mth.lerp(Mth.sin(t * Mth.PI), SHORT_FEATHER, LONG_FEATHER);
                // Each later feather sits 0.004 further along z, so overlapping quads in one wing
                // get slightly different depths.
                feather(consumer, matrix, side, angle, length, i * 0.004f);
            }
        }
        poseStack.popPose();
    }

    private static void shaderFeathers(MultiBufferSource buffers, Matrix4f matrix, float flap, float ageInTicks) {
        VFXHelper.Layers layers = new VFXHelper.Layers();
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < FEATHERS; i++) {
                float t = i / (float) (FEATHERS - 1);
                float angle = (Mth.lerp(t, LOWEST_ANGLE, HIGHEST_ANGLE) + flap) * Mth.DEG_TO_RAD;
                float length = Mth.lerp(Mth.sin(t * Mth.PI), SHORT_FEATHER, LONG_FEATHER);
                float layer = i * 0.004f;
                Vector3f root = new Vector3f(side * ROOT_X, ROOT_Y, ROOT_Z + layer);
                Vector3f dir = new Vector3f(side * Mth.cos(angle), -Mth.sin(angle), BACK_SWEEP).normalize();
                // Crossing with the z axis gives a width vector perpendicular to the feather.
                // Angles stay within -34..89 degrees, so cos(angle) and dir.x are nonzero and the
                // cross product never collapses to zero. Halving the width makes each quad 0.42
                // wide.
                Vector3f across = new Vector3f(dir).cross(0, 0, 1).normalize().mul(FEATHER_WIDTH * 0.5f);
                Vector3f tip = new Vector3f(dir).mul(length).add(root);
                int rootColor = VFXHelper.Colors.pack(0.95f, 0xFFFFFF);
                // The tip hue drifts 0.008 per tick and spreads over half a cycle across the fan,
                // so the lowest and highest feathers' tips differ in color.
                int tipColor = VFXHelper.Colors.pack(0.9f, Mth.hsvToRgb(
                        Mth.frac(ageInTicks * 0.008f + t * 0.5f), 0.75f, 1f) & 0xFFFFFF);
                Vector3f a = new Vector3f(root).sub(across);
                Vector3f b = new Vector3f(root).add(across);
                Vector3f c = new Vector3f(tip).add(across);
                Vector3f d = new Vector3f(tip).sub(across);
                // Root corners come first and tip corners second, matching feather, so the color
                // blends from white along the feather's length.
                layers.dark.add(matrix, a.x, a.y, a.z, rootColor);
                layers.dark.add(matrix, b.x, b.y, b.z, rootColor);
                layers.dark.add(matrix, c.x, c.y, c.z, tipColor);
                layers.dark.add(matrix, d.x, d.y, d.z, tipColor);
            }
        }
        layers.emit(buffers, matrix);
    }

    private static void feather(VertexConsumer consumer, Matrix4f matrix, int side, float angle, float length, float layer) {
        Vector3f root = new Vector3f(side * ROOT_X, ROOT_Y, ROOT_Z + layer);
        Vector3f dir = new Vector3f(side * Mth.cos(angle), -Mth.sin(angle), BACK_SWEEP).normalize();
        Vector3f across = new Vector3f(dir).cross(0, 0, 1).normalize().mul(FEATHER_WIDTH * 0.5f);
        Vector3f tip = new Vector3f(dir).mul(length).add(root);

        // u runs across the feather, and v runs from the root (0) to the tip (1).
        vertex(consumer, matrix, new Vector3f(root).sub(across), 0f, 0f);
        vertex(consumer, matrix, new Vector3f(root).add(across), 1f, 0f);
        vertex(consumer, matrix, new Vector3f(tip).add(across), 1f, 1f);
        vertex(consumer, matrix, new Vector3f(tip).sub(across), 0f, 1f);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vector3f pos, float u, float v) {
        consumer.addVertex(matrix, pos.x, pos.y, pos.z).setUv(u, v);
    }
}
