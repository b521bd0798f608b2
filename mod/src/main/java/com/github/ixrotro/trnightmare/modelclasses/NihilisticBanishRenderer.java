/*
 * Draws the banish entity through GeckoLib with a NihilisticBanishModel and no ground shadow,
 * lifting the model before each draw so it sits above the entity's position.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NihilisticBanishRenderer extends GeoEntityRenderer<NihilisticBanishEntity> {

	public NihilisticBanishRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new NihilisticBanishModel());
		this.shadowRadius = 0F;
	}
	@Override
	public void preRender(PoseStack poseStack, NihilisticBanishEntity animatable, BakedGeoModel model,
			MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
			int packedLight, int packedOverlay, int colour) {
		// Lifts the pose by half the bounding-box height, for example 1.5 blocks for a box 3
		// blocks tall, so the model is centred on the box. It must come before super.preRender so
		// the shift is already on the stack the model is drawn with.
		poseStack.translate(0, (animatable.getBbHeight())*0.5, 0);
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
	}
}
