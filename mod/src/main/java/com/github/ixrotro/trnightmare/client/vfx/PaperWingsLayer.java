/*
 * Draws paper wings on a player as a model layer while they are at least partly open. It captures
 * the body bone's transform and passes it, with a fixed root point and basis, to
 * VFXHelper.Firing.paperWings. The geometry that call collects is then emitted against the pose
 * stack's current matrix. Invisible players and wings whose openness is 0.01 or less draw nothing.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.PaperMagicClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Paper wings, anchored at the body bone while open. Drawn through the
 * {@link VFXHelper} bridge.
 */
public class PaperWingsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    // Wing root and basis in body-part space: side (-X), up (-Y), back (+Z).
    private static final Vec3 ROOT = new Vec3(0.00, 0.22, 0.14);
    private static final Vec3 RIGHT = new Vec3(-1, 0, 0);
    private static final Vec3 UP = new Vec3(0, -1, 0);
    private static final Vec3 BACK = new Vec3(0, 0, 1);
    public PaperWingsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible()) {
            return;
        }
        // Openness comes from PaperMagicClient for this entity id, interpolated by partialTick; a
        // value such as 0.005 is skipped below.
        float open = PaperMagicClient.wingsOpen(player.getId(), partialTick);
        if (open <= 0.01f) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Push, apply the bone, copy and pop, so the bone matrix is captured while the stack is
        // left unchanged for later layers.
        poseStack.pushPose();
        model.body.translateAndRotate(poseStack);
        Matrix4f bonePose = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        // Phase-offset by id so each wearer animates on its own rhythm.
        float t = player.tickCount + partialTick + player.getId() * 7f;
        // For example, player id 3 at tick 100 with partialTick 0.5 animates at t = 100 + 0.5 + 21
        // = 121.5.
        VFXHelper.Layers l = new VFXHelper.Layers();
        VFXHelper.Firing.paperWings(l, bonePose, ROOT, RIGHT, UP, BACK, t, open, 1f);
        // The bone transform already travels inside bonePose, so emission uses the unmodified
        // stack matrix.
        l.emit(buffers, poseStack.last().pose());
    }
}
