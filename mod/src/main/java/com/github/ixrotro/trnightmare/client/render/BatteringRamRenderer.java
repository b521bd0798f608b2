package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.nation.siege.BatteringRamEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/// Renders the ram: its frame, and the log moved along the ram's heading — thrust forward on a
/// hit, pulled back by the charge. Hits emit an impact effect, and a damaged ram shows a
/// fading health bar.
public class BatteringRamRenderer extends EntityRenderer<BatteringRamEntity> {
	/// The frame model.
	public static final String FRAME_MODEL = "battering_ram";

	/// The log model, moved along the ram's heading.
	public static final String LOG_MODEL = "battering_ram_log";

	/// Wood-chip colour for the ram's hits.
	private static final int CHIP_RGB = 0x8A6A44;

	/// Blocks of forward thrust at a hit.
	private static final float THRUST = 0.5625F;

	/// Blocks of pull-back at full charge.
	private static final float PULL = 0.4375F;

	public BatteringRamRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.9F;
	}

	@Override
	public boolean shouldRender(BatteringRamEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// Visibility here depends only on the frustum test, with a 2.5-block margin for the log's
		// reach.
		return frustum.isVisible(entity.getBoundingBox().inflate(2.5D));
	}

	@Override
	public ResourceLocation getTextureLocation(BatteringRamEntity entity) {
		// models sample the block atlas
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public void render(BatteringRamEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		float t = entity.tickCount + partial;
		float facing = Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
		// stable per ram
		long seed = entity.getId();
		// The frame and the log use the same rotation, so the log stays aligned with the frame.
		NationBlockRenderer.drawModel(FRAME_MODEL, 180F - facing, ItemStack.EMPTY, -1, pose, buffers, light, t, seed);

		// the log's offset in blocks: eased out over the first 3 ticks of a hit, then eased back
		// by tick 14; charge pulls it back, plus a slight sway
		float age = entity.hitAge(partial);
		// A negative age means no hit is in progress. For example, age 1.5 gives easeOutCubic(0.5)
		// = 0.875, and age 8.5 gives 1 - 0.5 = 0.5.
		float thrust = age < 0F ? 0F
				: age < 3F
						? VFXHelper.MathHelper.easeOutCubic(age / 3F)
						: 1F - VFXHelper.MathHelper.smoothstep(3F, 14F, age);
		float strand = 0.03F * Mth.sin(t * 0.08F);
		// Pull-back is scaled by (1 - thrust), so it gives way as the thrust rises. Thrust 0 at
		// full charge gives -0.4375; thrust 1 gives 0.5625, each plus up to 0.03 of sway.
		float push = thrust * THRUST - entity.charge() * (1F - thrust) * PULL + strand;

		// heading: X = -sin(yaw), Z = cos(yaw)
		float rad = facing * Mth.DEG_TO_RAD;
		Vec3 forward = new Vec3(-Mth.sin(rad), 0, Mth.cos(rad));
		pose.pushPose();
		pose.translate(forward.x * push, 0, forward.z * push);
		NationBlockRenderer.drawModel(LOG_MODEL, 180F - facing, ItemStack.EMPTY, -1, pose, buffers, light, t, seed);
		pose.popPose();

		float hurt = entity.hurtAge(partial);
		// The 0.999 threshold leaves room for float error at full health. The bar shows for 100
		// ticks after damage and fades over the last 30.
		boolean showBar = entity.healthFraction() < 0.999F && hurt < 100F;
		// Effect layers are built only while an impact is showing, for 18 ticks, or while the bar
		// is visible.
		if ((age >= 0F && age < 18F) || showBar) {
			Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partial));
			// The effects get their own copy of the pose matrix.
			Matrix4f matrix = new Matrix4f(pose.last().pose());
			VFXHelper.Layers layers = new VFXHelper.Layers();
			if (age >= 0F && age < 18F) {
				// the impact point at the log's head
				Vec3 tip = forward.scale(1.8).add(0, 0.8, 0);
				// differs per hit
				long strike = seed * 31L + (long) Math.floor(t - age);
				VFXHelper.Firing.siegeRamImpact(layers, matrix, cam, tip, forward, age, 1F, CHIP_RGB, strike);
			}
			if (showBar) {
				// above the ram, fading out after the last damage
				float alpha = 1F - VFXHelper.MathHelper.smoothstep(70F, 100F, hurt);
				VFXHelper.Firing.chastiefolHealthBar(layers, matrix, cam,
						new Vec3(0, entity.getBbHeight() + 0.6D, 0), 1.4F, entity.healthFraction(), alpha);
			}
			layers.emit(buffers, pose.last().pose());
		}
		super.render(entity, yaw, partial, pose, buffers, light);
	}
}
