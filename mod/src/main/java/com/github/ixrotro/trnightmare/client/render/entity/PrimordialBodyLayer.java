/*
 * Draws the Primordial daemon's torso additions over its player model, and does so only for a
 * visible daemon that has a wardrobe. render chooses the chest treatment from the chest slot.
 * Armory or regalia armor, or a wardrobe chest piece, gets flat front-hair quads. Otherwise two
 * bust passes are drawn, a base pass and a slightly grown outer pass, both in the body bone's
 * space. After that pose is popped, features resolves each wardrobe feature to a cosmetic
 * definition, draws its parts in cached per-bone spaces and emits them in one batch.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.PrimordialWardrobe;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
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
 * The Primordial daemon's torso render pass: the bust when the chest is not outfitted, the front hair
 * over the chest when it is, and the cosmetic-feature rigs from the daemon's {@link PrimordialWardrobe}.
 */
public class PrimordialBodyLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {
	/**
	 * Passed to BustRig.skin as the layer argument, for the base and outer bust passes
	 * respectively.
	 */
	private static final float BASE_LAYER = 20.0f;
	private static final float OUTER_LAYER = 36.0f;
	/**
	 * The grow amount for the outer bust pass only; the base pass uses 0.
	 */
	private static final float OUTER_GROW = 0.25f;
	/**
	 * Depth of the hair quads in texels; divided by 16 it puts every hair vertex about 0.18 units
	 * forward of the body bone's origin.
	 */
	private static final float HAIR_DEPTH = 2.9f;

	public PrimordialBodyLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> parent) {
		super(parent);
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, PlayerLikeEntity entity,
	                   float limbSwing, float limbSwingAmount, float partialTick,
	                   float ageInTicks, float netHeadYaw, float headPitch) {
		// Failing this guard skips the whole layer, cosmetic features included.
		if (!(entity instanceof TrSentientBossPrimordialDaemonEntity daemon)
				|| daemon.wardrobe() == null || entity.isInvisible()) return;
		PrimordialWardrobe wardrobe = daemon.wardrobe();
		net.minecraft.world.item.Item chest = entity.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).getItem();
		// PrimordialDressing.piece is non-null only when the wardrobe has a look for the current
		// variant and an armor model exists for its outfit's chestplate.
		boolean outfitted = chest instanceof com.github.ixrotro.trnightmare.gear.ArmoryArmorItem
				|| chest instanceof com.github.ixrotro.trnightmare.gear.RegaliaArmorItem
				|| PrimordialDressing.piece(entity, net.minecraft.world.entity.EquipmentSlot.CHEST) != null;
		ResourceLocation skin = getTextureLocation(entity);
		// A white-overlay progress of 0 gives overlay coordinates with no white flash.
		int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);

		// The push and pop confine the body bone transform to the chest drawing. features builds
		// its own bone spaces from the untransformed stack, so the pop must come before it.
		poseStack.pushPose();
		getParentModel().body.translateAndRotate(poseStack);
		if (outfitted) {
			// No-cull cutout keeps the single-sided hair quads visible from any side.
			hair(poseStack.last(), buffers.getBuffer(RenderType.entityCutoutNoCull(skin)),
					wardrobe.hairInsets(), packedLight, overlay);
		} else {
			// Both bust passes use the same translucent skin buffer; only the layer value and the
			// grow amount differ.
			bust(poseStack.last(), buffers.getBuffer(RenderType.entityTranslucent(skin)), entity, partialTick,
					ageInTicks, BASE_LAYER, 0f, packedLight, overlay);
			bust(poseStack.last(), buffers.getBuffer(RenderType.entityTranslucent(skin)), entity, partialTick,
					ageInTicks, OUTER_LAYER, OUTER_GROW, packedLight, overlay);
		}
		poseStack.popPose();
		features(poseStack, buffers, packedLight, daemon, wardrobe,
				limbSwing, limbSwingAmount, partialTick);
	}

	private static void bust(PoseStack.Pose pose, VertexConsumer consumer, PlayerLikeEntity entity,
							 float partialTick, float ageInTicks, float layer, float grow, int light, int overlay) {
		// busts returns the right-side shapes followed by the left-side ones, so any index at or
		// past the midpoint is a left shape; with four shapes, indices 2 and 3 are flagged left.
		BustRig.Bust[] busts = PrimordialDressing.busts(entity, partialTick, ageInTicks, grow);
		// Null means no wardrobe or a negative bust size, and nothing is drawn.
		if (busts == null) return;
		for (int i = 0; i < busts.length; i++) {
			BustRig.skin(pose, consumer, busts[i], i >= busts.length / 2, layer, 64f, -1, light, overlay);
		}
	}

	/** Front hair drawn over the chest, one texel row per inset, each row narrowed by its inset. */
	private static void hair(PoseStack.Pose pose, VertexConsumer consumer, int[] insets, int light, int overlay) {
		for (int row = 0; row < insets.length; row++) {
			int inset = insets[row];
			// For a row with inset 0, x spans 0.25 to -0.25, the full 8-texel chest width, and u
			// spans 32/64 to 40/64. Inset 1 narrows this to 3/16 and u 33/64 to 39/64, trimming
			// one texel from each side.
			float x0 = (4 - inset) / 16.0f;
			float x1 = -x0;
			// Row r covers one texel of height, from r/16 to (r+1)/16, and samples texture row
			// 36+r, so row 0 reads v from 36/64 to 37/64.
			float y0 = row / 16.0f;
			float y1 = (row + 1) / 16.0f;
			float u0 = (32 + inset) / 64.0f;
			float u1 = (40 - inset) / 64.0f;
			float v0 = (36 + row) / 64.0f;
			float v1 = (37 + row) / 64.0f;
			// The four corners go around the quad in order: top-left, top-right, bottom-right,
			// bottom-left.
			vertex(pose, consumer, x0, y0, u0, v0, light, overlay);
			vertex(pose, consumer, x1, y0, u1, v0, light, overlay);
			vertex(pose, consumer, x1, y1, u1, v1, light, overlay);
			vertex(pose, consumer, x0, y1, u0, v1, light, overlay);
		}
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float u, float v, int light, int overlay) {
		// Every hair vertex is opaque white with a +z normal transformed by the pose, so the
		// shading comes from light and overlay alone.
		consumer.addVertex(pose, x, y, HAIR_DEPTH / 16f)
				.setColor(0xFFFFFFFF)
				.setUv(u, v)
				.setOverlay(overlay)
				.setLight(light)
				.setNormal(pose, 0f, 0f, 1f);
	}

	private void features(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
						  TrSentientBossPrimordialDaemonEntity entity, PrimordialWardrobe wardrobe,
						  float limbSwing, float limbSwingAmount, float partialTick) {
		// Returning early when the variant has no features avoids building the context and the
		// space arrays.
		if (wardrobe.features(entity.wardrobeVariant()).isEmpty()) return;
		float t = entity.tickCount + partialTick;
		// The brighter of the block and sky light is mapped onto 0.25 to 1. Light 0 gives 0.25,
		// light 6 gives 0.25 + 0.75 × 0.4 = 0.55, and light 15 gives 1.0.
		float bright = 0.25f + 0.75f * Mth.clamp(
				Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15f, 0f, 1f);
		// One context is shared by every part of every feature in this frame.
		CosmeticPartRenderer.Context ctx = new CosmeticPartRenderer.Context(t, limbSwing, limbSwingAmount,
				entity.isSwimming(), entity.isFallFlying(), entity.isCrouching(), entity.isInWater(),
				entity.isSprinting(), entity.onGround(), true, bright, entity.onGround() ? 0f : 1f,
				entity.getId(), false, t);
		PlayerModel<PlayerLikeEntity> model = getParentModel();
		// Bone indices 0 to 5 map to these parts in order; index 6 has no bone and reaches
		// OgreCosmeticLayer.space as null.
		ModelPart[] bones = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
		// A lazily filled cache with one slot per bone index, so each space is computed at most
		// once per render however many parts use it.
		Matrix4f[] spaces = new Matrix4f[7];
		VFXHelper.Layers layers = new VFXHelper.Layers();
		for (String feature : wardrobe.features(entity.wardrobeVariant())) {
			// Feature names are looked up under the trnightmare namespace; unknown ones are
			// skipped.
			CosmeticDef def = RaceCosmeticsClient.get(
					ResourceLocation.fromNamespaceAndPath("trnightmare", feature));
			if (def == null) continue;
			int[] values = def.defaults();
			for (CosmeticDef.PartDef part : def.parts()) {
				// Any bone index above 6 shares slot 6; bone 9, for example, becomes 6.
				int bone = Math.min(part.bone(), 6);
				if (spaces[bone] == null)
					spaces[bone] = OgreCosmeticLayer.space(poseStack,
							bone < bones.length ? bones[bone] : null, bone == 0, model.young);
				CosmeticPartRenderer.render(layers, spaces[bone], def, values, part, ctx);
			}
		}
		// Every collected part is emitted at once relative to the stack's current pose.
		layers.emit(buffers, poseStack.last().pose());
	}
}
