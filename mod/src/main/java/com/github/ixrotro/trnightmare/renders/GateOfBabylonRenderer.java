/*
 * Draws the gate portal entity through GeckoLib at a fixed 0.24 scale, with no shadow and full
 * block light. Instead of yaw, it turns the model to face the entity's synced look vector.
 * applyRotations lifts the model half a block and rotates the model's +Z forward onto that vector.
 * preRender then records the pose matrix and applies the fixed scale.
 */
package com.github.ixrotro.trnightmare.renders;

import com.github.ixrotro.trnightmare.main.entity.mysticism.GateOfBabylonPortalEntity;
import com.github.ixrotro.trnightmare.modelclasses.GateOfBabylonGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GateOfBabylonRenderer extends GeoEntityRenderer<GateOfBabylonPortalEntity> {
	/**
	 * Multiplier on GeckoLib's scaleWidth and scaleHeight, so 1.0 would draw the model at full
	 * baked size.
	 */
	private static final float RENDER_SCALE = 0.24F;
	private static final float VISUAL_Y_OFFSET = 0.5F;
	/**
	 * Axis the model is treated as facing; the look vector is mapped onto it.
	 */
	private static final Vector3f MODEL_FORWARD = new Vector3f(0.0F, 0.0F, 1.0F);

	public GateOfBabylonRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new GateOfBabylonGeoModel());
	}

	@Override
	protected float getShadowRadius(GateOfBabylonPortalEntity entity) {
		return 0.0F;
	}

	@Override
	protected int getBlockLightLevel(GateOfBabylonPortalEntity entity, BlockPos pos) {
		return 15;
	}

	@Override
	protected void applyRotations(GateOfBabylonPortalEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
		Vec3 look = animatable.getSyncedLook();
		Vector3f target = new Vector3f((float) look.x, (float) look.y, (float) look.z);
		// A squared length under 1e-4 (length under 0.01) is too short to normalize reliably, so
		// the gate falls back to +Z, which gives an identity rotation.
		if (target.lengthSquared() < 1.0E-4F) {
			target.set(0.0F, 0.0F, 1.0F);
		} else {
			target.normalize();
		}

		// rotationTo builds the shortest-arc rotation taking +Z onto the target, with no fixed
		// roll.
		Quaternionf rotation = new Quaternionf().rotationTo(MODEL_FORWARD, target);
		// The lift comes before the rotation, so it is always straight up and the model pivots
		// around the raised point.
		poseStack.translate(0.0F, VISUAL_Y_OFFSET, 0.0F);
		poseStack.mulPose(rotation);
	}

	@Override
	public void preRender(PoseStack poseStack, GateOfBabylonPortalEntity animatable, BakedGeoModel model,
								 @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
								 float partialTick, int packedLight, int packedOverlay, int colour) {
		// Writes into the existing matrix rather than allocating a new one each frame.
		entityRenderTranslations.set(poseStack.last().pose());
		scaleModelForRender(this.scaleWidth * RENDER_SCALE, this.scaleHeight * RENDER_SCALE,
							   poseStack, animatable, model, isReRender, partialTick,
							   packedLight, packedOverlay);
	}
}
