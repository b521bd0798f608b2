/*
 * Renders the portal with GeckoLib. It is oriented along the entity's synced look vector instead
 * of its yaw, lifted half a block, scaled to 0.24, lit at full block light and drawn with no
 * shadow.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.mysticism.GateOfBabylonPortalEntity;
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
	 * Multiplies the renderer's existing width and height scales rather than replacing them.
	 */
	private static final float RENDER_SCALE = 0.24F;

	private static final float VISUAL_Y_OFFSET = 0.5F;
	private static final Vector3f MODEL_FORWARD = new Vector3f(0, 0, 1);

	public GateOfBabylonRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new GateOfBabylonGeoModel());
	}

	@Override
	protected float getShadowRadius(GateOfBabylonPortalEntity entity) {
		return 0.0F;
	}

	@Override
	protected int getBlockLightLevel(GateOfBabylonPortalEntity entity, BlockPos pos) {
		// Always reports block light 15, the maximum, so the portal stays bright in darkness.
		return 15;
	}

	@Override
	protected void applyRotations(GateOfBabylonPortalEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		Vec3 look = animatable.getSyncedLook();
		Vector3f forward = new Vector3f((float) look.x, (float) look.y, (float) look.z);
		// A look shorter than 0.01 would make normalize blow up, so it falls back to +Z, the
		// model's own forward.
		if (forward.lengthSquared() < 1.0E-4F) {
			forward.set(0f, 0f, 1f);
		} else {
			forward.normalize();
		}
		// Shortest-arc rotation from +Z to the look: a look of (1, 0, 0) gives a 90-degree turn
		// about Y.
		Quaternionf rot = new Quaternionf().rotationTo(MODEL_FORWARD, forward);

		// The lift comes before the rotation, so it stays straight up in world space and the model
		// turns about the raised point.
		poseStack.translate(0.0F, VISUAL_Y_OFFSET, 0.0F);
		poseStack.mulPose(rot);
	}

	@Override
	public void preRender(PoseStack poseStack, GateOfBabylonPortalEntity animatable, BakedGeoModel model,
						  @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
						  float partialTick, int packedLight, int packedOverlay, int colour) {
		// The pose is recorded before scaling, so entityRenderTranslations holds the unscaled
		// matrix.
		this.entityRenderTranslations.set(poseStack.last().pose());
		this.scaleModelForRender(this.scaleWidth * RENDER_SCALE, this.scaleHeight * RENDER_SCALE,
				poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
	}
}
