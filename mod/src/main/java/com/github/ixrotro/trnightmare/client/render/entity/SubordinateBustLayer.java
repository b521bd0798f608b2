package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.BustRig;
import com.github.ixrotro.trnightmare.entity.lineage.LineageEntity;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Bust mesh for subordinates whose genes carry sex 2, fastened to the body part of the player
 * model. The geometry is shared through {@link BustRig}; a base shell and a slightly grown outer
 * shell are skinned from the entity's own texture.
 */
public class SubordinateBustLayer extends RenderLayer<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> {

	/** Style bits handed to {@link BustRig}. */
	private static final int FEMININE = 1 << 0;
	private static final int MID_LIFT = 0b010000;
	private static final int FULL_SCALE = 0b1000000;
	private static final int SLIGHT_CLEAVAGE = 0b100 << 6;
	/** Size table picked from by the genes' hash. */
	private static final int[] SIZES = {1, 2, 2, 3, 3, 4};

	/** Texture offsets of the base and outer shells. */
	private static final int BASE_LAYER = 20;
	private static final float OUTER_GROW = 0.25F;
	private static final int OUTER_LAYER = 36;

	public SubordinateBustLayer(RenderLayerParent<PlayerLikeEntity, PlayerModel<PlayerLikeEntity>> renderer) {
		super(renderer);
	}

	/**
	 * Stable style from the genes: size and shape are drawn off bits of the mixed gene hash.
	 */
	public static int style(CompoundTag genes) {
		// Mixing spreads near-equal gene hashes across the table, while the same genes always give
		// the same style.
		int h = Mth.murmurHash3Mixer(genes.hashCode());
		// floorMod keeps the index in 0..5 even for a negative hash. The size lands in bits 1 to 3
		// (largest 4 << 1 = 8), clear of the other flags.
		int bust = SIZES[Math.floorMod(h, SIZES.length)] << 1;
		// Bit 8 of the mixed hash picks one of two shapes, stored at bit 12.
		int shape = (h >>> 8 & 1) << 12;
		return FEMININE | bust | MID_LIFT | FULL_SCALE | SLIGHT_CLEAVAGE | shape;
	}

	@Nullable
	private static CompoundTag genes(PlayerLikeEntity entity) {
		if (entity instanceof AbstractOgreEntity ogre) return ogre.genes();
		if (entity instanceof LineageEntity lineage) return lineage.genes();
		return null;
	}

	@Override
	public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, PlayerLikeEntity entity,
					   float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
					   float netHeadYaw, float headPitch) {
		// Invisible, baby and scaled-down entities get no bust.
		if (entity.isInvisible() || entity.isBaby() || entity.getScale() < 1f) return;
		CompoundTag genes = genes(entity);
		// Entities without genes, or with any sex value other than 2, are skipped.
		if (genes == null || OniBloodline.sex(genes) != 2) return;

		// The texture comes from the parent renderer, so both shells are skinned from the entity's
		// own skin.
		VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
		int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0f);

		poseStack.pushPose();
		// Mesh vertices are in body-part space, so the bust follows the torso's position and
		// rotation.
		getParentModel().body.translateAndRotate(poseStack);
		PoseStack.Pose pose = poseStack.last();
		// For each side: the base shell, then the slightly grown outer shell.
		for (int side = 0; side < 2; side++) {
			boolean right = side == 1;
			for (BustRig.Bust bust : BustRig.shapes(entity, style(genes), right, partialTicks, ageInTicks, 0f)) {
				BustRig.skin(pose, vertices, bust, right, BASE_LAYER, 64f, 0xFFFFFFFF, packedLight, overlay);
			}
			// The outer shell is the same shape grown by 0.25 and read from texture offset 36
			// instead of 20.
			for (BustRig.Bust bust : BustRig.shapes(entity, style(genes), right, partialTicks, ageInTicks, OUTER_GROW)) {
				BustRig.skin(pose, vertices, bust, right, OUTER_LAYER, 64f, 0xFFFFFFFF, packedLight, overlay);
			}
		}
		poseStack.popPose();
	}
}
