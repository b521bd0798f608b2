/*
 * Draws clones with the stock clone renderer plus one added layer. That layer re-renders the same
 * model with the entity's own texture, tinted gold with a slowly pulsing alpha, over the base
 * model.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.client.entity.human.CloneRenderer;
import io.github.manasmods.tensura.client.entity.human.PlayerLikeModel;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class EgoIncarnateRenderer extends CloneRenderer {
    public EgoIncarnateRenderer(EntityRendererProvider.Context context) {
        super(context);
        addLayer(new GildLayer(this));
    }

    private static final class GildLayer extends RenderLayer<CloneEntity, PlayerLikeModel<CloneEntity>> {
        private GildLayer(RenderLayerParent<CloneEntity, PlayerLikeModel<CloneEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, CloneEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // An invisible clone gets no gild, so the glow never outlines a hidden body.
            if (entity.isInvisible()) return;
            // 0x34 is 52, and the sine adds up to ±20, so alpha swings between 32 and 72. At
            // ageInTicks 0 it is 52, and one full pulse takes 2π / 0.12, about 52 ticks.
            int alpha = 0x34 + Math.round(20f * Mth.sin(ageInTicks * 0.12f));
            // The gold colour multiplies the texture, so the pass tints the existing skin rather
            // than painting flat gold.
            int gild = FastColor.ARGB32.color(alpha, 0xFF, 0xCE, 0x54);
            // The cull variant drops back faces, so the translucent pass does not show the model's
            // inside.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentCull(getTextureLocation(entity)));
            getParentModel().renderToBuffer(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY, gild);
        }
    }
}
