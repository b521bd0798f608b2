/*
 * Draws the player's body twice on top of its normal render. The first pass uses the end portal
 * render type and the second uses a translucent mask texture. This happens only for players that
 * EndPortalAvatarClient.shouldRender accepts, and only when the parent model is a PlayerModel.
 * Both passes go through the same helpers in the same part order: six base parts, then five outer
 * layers. That way the mask geometry matches the portal geometry exactly, and renderPart skips any
 * null part.
 */
package com.github.ixrotro.trnightmare.renders;

import com.github.ixrotro.trnightmare.client.handler.EndPortalAvatarClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EndPortalMaskedOverlayLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * Texture drawn translucently over the portal pass; its transparent areas leave the portal
     * surface visible.
     */
    private final ResourceLocation maskTexture;

    public EndPortalMaskedOverlayLayer(RenderLayerParent<T, M> parent, ResourceLocation maskTexture) {
        super(parent);
        this.maskTexture = maskTexture;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // The layer's type accepts any LivingEntity, so non-player entities leave here before
        // anything is drawn.
        if (!(entity instanceof Player player) || !EndPortalAvatarClient.shouldRender(player)) {
            return;
        }

        // The parent is only typed as HumanoidModel, while jacket, sleeves and pants exist only on
        // PlayerModel; other models are skipped.
        if (!(getParentModel() instanceof PlayerModel<?> playerModel)) {
            return;
        }

        // Passing 0 as the white-flash progress leaves the overlay driven only by the entity's
        // hurt and death state.
        int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0f);
        // The portal pass is requested first; the mask pass below repeats the identical parts with
        // the same light and overlay.
        VertexConsumer portal = bufferSource.getBuffer(RenderType.endPortal());
        renderBaseLimbs(playerModel, poseStack, portal, packedLight, overlay);
        renderOuterLayers(playerModel, poseStack, portal, packedLight, overlay);

        VertexConsumer mask = bufferSource.getBuffer(RenderType.entityTranslucent(maskTexture));
        renderBaseLimbs(playerModel, poseStack, mask, packedLight, overlay);
        renderOuterLayers(playerModel, poseStack, mask, packedLight, overlay);
    }

    /**
     * Head, body, arms and legs, in the same order for both passes.
     */
    private static void renderBaseLimbs(PlayerModel<?> model, PoseStack poseStack, VertexConsumer consumer,
                                        int packedLight, int overlay) {
        renderPart(model.head, poseStack, consumer, packedLight, overlay);
        renderPart(model.body, poseStack, consumer, packedLight, overlay);
        renderPart(model.rightArm, poseStack, consumer, packedLight, overlay);
        renderPart(model.leftArm, poseStack, consumer, packedLight, overlay);
        renderPart(model.rightLeg, poseStack, consumer, packedLight, overlay);
        renderPart(model.leftLeg, poseStack, consumer, packedLight, overlay);
    }

    /**
     * The second-skin parts (jacket, sleeves, pants), which sit slightly outside the base limbs.
     */
    private static void renderOuterLayers(PlayerModel<?> model, PoseStack poseStack, VertexConsumer consumer,
                                          int packedLight, int overlay) {
        renderPart(model.jacket, poseStack, consumer, packedLight, overlay);
        renderPart(model.rightSleeve, poseStack, consumer, packedLight, overlay);
        renderPart(model.leftSleeve, poseStack, consumer, packedLight, overlay);
        renderPart(model.rightPants, poseStack, consumer, packedLight, overlay);
        renderPart(model.leftPants, poseStack, consumer, packedLight, overlay);
    }

    private static void renderPart(ModelPart part, PoseStack poseStack, VertexConsumer consumer,
                                   int packedLight, int overlay) {
        // A missing part is simply not drawn, so one null field cannot abort the rest of the pass.
        if (part != null) {
            part.render(poseStack, consumer, packedLight, overlay);
        }
    }
}
