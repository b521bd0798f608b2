/*
 * Adds two cosmetic passes over the player model: bust shapes built by BustRig, and hip wings
 * drawn through OgreCosmeticLayer. render skips both for invisible entities and otherwise runs
 * bust, then wings. Both read the parent model's current part poses, so they follow the animated
 * body. The bust draws straight into the entity's translucent buffer, while the wings collect into
 * a VFXHelper.Layers buffer that is emitted at the end.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Frey's body cosmetics:
 * <ul>
 *   <li>bust — skin and outer-layer shapes per side, via {@link BustRig};</li>
 *   <li>wings — hip wings drawn through {@link OgreCosmeticLayer}.</li>
 * </ul>
 */
public class FreyBodyLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
    /**
     * Cosmetic id handed to OgreCosmeticLayer.draw, along with the fixed style "Spread" and colour
     * "Snow" options.
     */
    private static final ResourceLocation HIP_WINGS = ResourceLocation.fromNamespaceAndPath("trnightmare", "harpy/hip_wings");

    /**
     * Passed as the second argument of every BustRig.shapes call, so changing it alters both sides
     * and both layers alike.
     */
    private static final int FEMININE_XL = 4185;

    public FreyBodyLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, PlayerLikeEntity entity,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (entity.isInvisible()) return;
        PlayerModel<PlayerLikeEntity> model = getParentModel();
        bust(poseStack, buffers, packedLight, entity, model, partialTick, ageInTicks);
        wings(poseStack, buffers, packedLight, entity, model, limbSwing, limbSwingAmount, partialTick);
    }

    private void bust(PoseStack poseStack, MultiBufferSource buffers, int packedLight, PlayerLikeEntity entity,
                      PlayerModel<PlayerLikeEntity> model, float partialTick, float ageInTicks) {
        // A single translucent buffer on the entity's own texture serves both the skin and the
        // outer-layer shapes.
        VertexConsumer skin = buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
        // A white-overlay progress of 0 still leaves the usual hurt tint in the overlay
        // coordinates.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);
        poseStack.pushPose();
        // Moves the pose into the body part's space, so the shapes follow the torso's position and
        // rotation; the matching pop restores the pose for the wings.
        model.body.translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        // Side 0 is right and side 1 is left. Each side draws skin shapes at inflation 0 using
        // texture offset 20, then outer shapes inflated by 0.25 using offset 36, both on a
        // 64-pixel texture.
        for (int side = 0; side < 2; side++) {
            boolean left = side == 1;
            // skin layer
            for (BustRig.Bust lobe : BustRig.shapes(entity, FEMININE_XL, left, partialTick, ageInTicks, 0.0f))
                BustRig.skin(pose, skin, lobe, left, 20f, 64f, 0xFFFFFFFF, packedLight, overlay);
            // outer layer, inflated by 0.25
            for (BustRig.Bust dot : BustRig.shapes(entity, FEMININE_XL, left, partialTick, ageInTicks, 0.25f))
                BustRig.skin(pose, skin, dot, left, 36f, 64f, 0xFFFFFFFF, packedLight, overlay);
        }
        poseStack.popPose();
    }

    private static void wings(PoseStack poseStack, MultiBufferSource buffers, int packedLight, PlayerLikeEntity entity,
                              PlayerModel<PlayerLikeEntity> model, float limbSwing, float limbSwingAmount, float partialTick) {
        // One animation time serves as both the first and the last Context argument.
        float animationTime = entity.tickCount + partialTick;
        // Takes the brighter of block and sky light, with a 0.25 floor: light level 0 gives 0.25
        // and level 15 gives 1.0.
        float light = 0.25F + 0.75F * Mth.clamp(Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15.0F, 0.0F, 1.0F);
        // Along with the movement flags, the Context gets two literal false values and an airborne
        // factor of 1 whenever the entity is off the ground.
        CosmeticPartRenderer.Context context = new CosmeticPartRenderer.Context(
                animationTime,
                limbSwing,
                limbSwingAmount,
                entity.isSwimming(),
                entity.isFallFlying(),
                entity.isCrouching(),
                entity.isInWater(),
                entity.isSprinting(),
                entity.onGround(),
                false,
                light,
                entity.onGround() ? 0.0F : 1.0F,
                entity.getId(),
                false,
                animationTime);
        // The six parts are passed in a fixed order (head, body, right arm, left arm, right leg,
        // left leg), alongside a seven-slot matrix array.
        ModelPart[] bodyParts = new ModelPart[]{model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // The Matrix4f array starts with all seven entries null.
        OgreCosmeticLayer.draw(
                layers,
                new Matrix4f[7],
                poseStack,
                bodyParts,
                model.young,
                context,
                HIP_WINGS,
                "style", "Spread",
                "color", "Snow");
        // No push or pop wraps this, so the wings are emitted with the pose as the layer received
        // it.
        layers.emit(buffers, poseStack.last().pose());
    }
}
