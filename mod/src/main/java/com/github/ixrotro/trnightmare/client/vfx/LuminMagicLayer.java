package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.event.LuminMagicClient;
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

/**
 * Lumin Magic sword blade, anchored at the main arm's bone while the sword is active.
 * Drawn through the {@link VFXHelper} bridge. The blade is shorter and shifted forward
 * along its axis when the main hand holds an item.
 */
public class LuminMagicLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    // Blade basis in arm-part space: the blade's long axis, the plane normal, and the
    // in-plane width direction.
    private static final Vec3 BLADE_AXIS = new Vec3(0.00, 0.173, -0.985).normalize();
    /**
     * Blade plane normal is +X, so the width direction below stays in the Y–Z plane with the axis.
     */
    private static final Vec3 BLADE_NORMAL = new Vec3(1, 0, 0);
    /**
     * axis × normal is perpendicular to both, giving the in-plane width direction.
     */
    private static final Vec3 BLADE_FLAT = BLADE_AXIS.cross(BLADE_NORMAL).normalize();

    public LuminMagicLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible() || !LuminMagicClient.swordActive(player.getId())) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // True when the main arm is the right one. It selects the bone and mirrors the side
        // offset.
        boolean armValid = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = armValid ? model.rightArm : model.leftArm;

        // Capture the arm bone's transform, then restore the pose stack.
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // Copied so the captured bone transform stays fixed after the pop and later pose changes.
        Matrix4f armPose = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        boolean coat = !player.getMainHandItem().isEmpty();
        // Offset of 1/16, with its sign mirrored between right and left arm.
        double side = (armValid ? -1.0 : 1.0) / 16.0;
        Vec3 grip = new Vec3(side, 0.594, -0.375);
        // Holding an item moves the blade base 0.1 forward along the axis; an empty hand moves it
        // 0.12 back.
        Vec3 base = coat ? grip.add(BLADE_AXIS.scale(0.1)) : grip.add(BLADE_AXIS.scale(-0.12));
        float t = player.tickCount + partialTick;
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // Holding an item also shortens the blade, 0.85 instead of 1.2. The seed depends only on
        // the player id, so it stays the same from frame to frame.
        VFXHelper.Firing.luminSwordBlade(layers, armPose, base, BLADE_AXIS, BLADE_FLAT, coat ? 0.85 : 1.2, t, 1.0f,
                coat, player.getId() * 31L);
        // Emitted with the layer's own pose; the bone transform travels separately in armPose.
        layers.emit(buffers, poseStack.last().pose());
    }
}
