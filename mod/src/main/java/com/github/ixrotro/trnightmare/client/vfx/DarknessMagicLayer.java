/*
 * Draws a dark cloaked blade from the player's main-hand arm, but only when the main hand holds an
 * item and DarknessMagicClient reports the blade active for the player's entity id. The arm's pose
 * matrix is captured without leaving it on the stack. A grip point is then placed in the arm's
 * local frame, and VFXHelper.Firing.darkCloakedBlade fills a Layers batch that is emitted once.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.DarknessMagicClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Darkness magic blade effect on the main-hand arm. */
public class DarknessMagicLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The unit direction the blade extends in the arm frame, mostly along -Z with a small +Y tilt.
     */
    private static final Vec3 BLADE_AXIS = new Vec3(0, 0.173, -0.985).normalize();
    private static final Vec3 BLADE_NORMAL = new Vec3(1, 0, 0);
    /**
     * The cross product of axis and normal, here (0, -0.985, -0.173), is perpendicular to both, so
     * the three vectors form the blade's frame.
     */
    private static final Vec3 BLADE_FLAT = BLADE_AXIS.cross(BLADE_NORMAL).normalize();

    public DarknessMagicLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible()) return;
        if (player.getMainHandItem().isEmpty() || !DarknessMagicClient.bladeActive(player.getId())) return;

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // The matrix is copied before popPose so the arm transform is kept after the stack is
        // restored.
        Matrix4f armSpace = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        // Grip x mirrors with the main arm: -1/16 for the right arm and +1/16 for the left.
        double cx = (right ? -1 : 1) / 16.0;
        Vec3 grip = new Vec3(cx, 0.594, -6.0 / 16.0);
        Vec3 base = grip.add(BLADE_AXIS.scale(-0.08));
        float t = player.tickCount + partialTick;

        var layers = new VFXHelper.Layers();
        VFXHelper.Firing.darkCloakedBlade(layers, armSpace, base, BLADE_AXIS, BLADE_FLAT,
                0.78, t, 1.0f, player.getId() * 31L);
        layers.emit(buffers, poseStack.last().pose());
    }
}
