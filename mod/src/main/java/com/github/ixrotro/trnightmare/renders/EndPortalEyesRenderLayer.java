/*
 * Adds a glowing eyes model to player rendering, but only for players that
 * EndPortalAvatarClient.shouldRender accepts. The eyes model is baked once in the constructor from
 * the model set. Each frame, render moves the pose onto the parent model's head part so the eyes
 * follow head yaw and pitch, then draws them with the eyes render type.
 */
package com.github.ixrotro.trnightmare.renders;

import com.github.ixrotro.trnightmare.client.handler.EndPortalAvatarClient;
import com.github.ixrotro.trnightmare.entity.models.EndPortalEyesModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;

public class EndPortalEyesRenderLayer<T extends Player, M extends PlayerModel<T>> extends RenderLayer<T, M> {

    /**
     * Packed light with both block and sky light at 15 (0xF000F0), used in place of the incoming
     * packedLight.
     */
    private static final int FULL_BRIGHT = 15_728_880;
    private final EndPortalEyesModel<T> eyes;

    public EndPortalEyesRenderLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        eyes = new EndPortalEyesModel<>(modelSet.bakeLayer(EndPortalEyesModel.LAYER_LOCATION));
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       T player, float limbSwing, float limbSwingAmount, float partialTicks,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (!EndPortalAvatarClient.shouldRender(player)) {
            return;
        }
        M model = getParentModel();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.eyes(EndPortalAvatarClient.EYE_TEXTURE));
        // Pushing and popping keeps the head transform from leaking into the layers that draw
        // after this one.
        poseStack.pushPose();
        model.head.translateAndRotate(poseStack);
        // 0xFFFFFFFF is opaque white, so the eye texture's own colours pass through untinted.
        eyes.renderToBuffer(poseStack, consumer, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }
}
