/*
 * Renders Darrenheart pieces on a player: plate pieces on the body and limbs while a client plate
 * exists, and the spear while a held entity exists. Each piece is placed from a copy of its model
 * part's pose taken by space(). It is lit by a 0.25..1 factor from the packed light and added to
 * one VFXHelper.Layers batch, which is emitted at the end. The spear lies across the body when the
 * main hand holds an item and there is no charge; otherwise it sits in the main-arm hand and tilts
 * with charge.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.darrenheart.DarrenheartEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Darrenheart plate and held spear renderer. */
public class DarrenheartLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public DarrenheartLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.isInvisible()) return;

        DarrenheartEntity plate = DarrenheartEntity.clientPlate(player.getId());
        DarrenheartEntity held = DarrenheartEntity.clientHeld(player.getId());
        // Neither entity exists for this player, so nothing is drawn.
        if (plate == null && held == null) return;

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        float bright = brightness(player, partialTick, packedLight);
        // Slim skins change the plate parts and halve the sideways offset of the hand anchor.
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        var layers = new VFXHelper.Layers();

        if (plate != null) {
            float fade = plate.alpha(partialTick);
            // forms in over 16 ticks and recedes as the plate dissolves
            float appear = Mth.clamp(plate.age(partialTick) / 16.0f, 0.0f, 1.0f);
            if (plate.dissolving()) {
                // A dissolving plate shrinks back: at age 20 appear is 1, and a dissolve value of
                // 0.3 caps it at 0.7.
                appear = Math.min(appear, 1.0f - plate.dissolve(partialTick));
            }
            ModelPart[] anchors = {
                    model.head, model.body, model.rightArm,
                    model.leftArm, model.rightLeg, model.leftLeg
            };
            // every part except the head gets its own plate piece
            for (int i = 1; i < anchors.length; i++) {
                // Index i, from 1 (body) to 5 (left leg), tells the helper which part to build.
                VFXHelper.Firing.yggdraPlatePart(layers, space(poseStack, anchors[i]), i, slim,
                        ageInTicks, appear, bright, fade, player.getId());
            }
        }

        if (held != null) {
            float fade = held.alpha(partialTick);
            // A dissolving spear is drawn uncharged.
            float charge = held.dissolving() ? 0.0f : held.charge();
            double spear = 2.6f;

            boolean right = player.getMainArm() == HumanoidArm.RIGHT;
            if (!player.getMainHandItem().isEmpty() && !(charge > 0.0f)) {
                // hand busy and not charging: the spear rests diagonally on the body
                Vec3 axis = new Vec3(right ? -0.55d : 0.55d, -1.0d, 0.0d).normalize();
                // The spear sits 1/16 further out from the body when the plate is also present.
                Vec3 center = new Vec3(0.0d, 0.325d, (plate != null ? 3.7d : 2.7d) / 16.0d);
                // The start point is center minus 0.45 of the 2.6 length along the axis, so center
                // lands 45% of the way along the spear.
                VFXHelper.Firing.darrenheartSpearHeld(layers, space(poseStack, model.body),
                        center.subtract(axis.scale(spear * 0.45d)),
                        axis, new Vec3(0, 0, 1), spear, ageInTicks,
                        0.0f, fade, bright);
            } else {
                ModelPart arm = right ? model.rightArm : model.leftArm;
                double sign = right ? -1.0d : 1.0d;
                double ax = sign * (slim ? 0.5d : 1.0d);
                // The hand anchor in arm space has x of ±1/16, halved for slim arms and signed by
                // arm side.
                Vec3 anchor = new Vec3(ax / 16.0d, 0.6d, -0.01875d);
                // aim directions in model space, brought into the arm's local frame
                Quaternionf inv = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).conjugate();
                Vector3f tipPre = inv.transform(new Vector3f(0, -0.15f, -1).normalize());
                Vector3f tipFull = inv.transform(new Vector3f(0, -0.06f, -1).normalize());
                Vec3 a = new Vec3(tipPre.x(), tipPre.y(), tipPre.z());
                Vec3 b = new Vec3(tipFull.x(), tipFull.y(), tipFull.z());
                // Charge blends the aim: 0 gives the -0.06 direction, 0.1 moves 30% toward the
                // -0.15 one, and 1/3 or more gives the -0.15 direction fully.
                Vec3 axis = b.lerp(a, Math.min(1.0f, charge * 3.0f)).normalize();
                double hold = 0.42d;
                // With hold at 0.42, the hand anchor sits 42% of the way along the spear from its
                // start.
                VFXHelper.Firing.darrenheartSpearHeld(layers, space(poseStack, arm),
                        anchor.subtract(axis.scale(spear * hold)),
                        axis, new Vec3(1, 0, 0), spear, ageInTicks,
                        charge, fade, bright);
            }
        }

        layers.emit(buffers, poseStack.last().pose());
    }

    /** The pose of a model part, without leaving it on the stack. */
    private static Matrix4f space(PoseStack poseStack, ModelPart part) {
        // Push and pop keep the part's transform from leaking into the caller or the next part,
        // and the Matrix4f copy keeps the value after the entry is popped.
        poseStack.pushPose();
        part.translateAndRotate(poseStack);
        Matrix4f m = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();
        return m;
    }

    /**
     * Brightest of the block and sky light terms, the sky term scaled by the
     * level's sky darkening, mapped to 0.25..1.
     */
    private static float brightness(AbstractClientPlayer player, float partial, int packed) {
        if (player.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(dim, LightTexture.block(packed));
            float sky = LightTexture.getBrightness(dim, LightTexture.sky(packed)) * level.getSkyDarken(partial);
            // Example: block 0.5 and sky 0.8 with a sky darkening of 0.5 give a max of 0.5, so the
            // result is 0.25 + 0.75 * 0.5 = 0.625.
            return 0.25f + 0.75f * Mth.clamp(Math.max(block, sky), 0.0f, 1.0f);
        }
        // Outside a ClientLevel the effects are drawn at full brightness.
        return 1.0f;
    }
}
