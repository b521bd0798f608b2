package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.event.DivineLightningClient;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws the Divine Lightning effects on a player: the Baal Djinn Equip outfit and/or a lightning
 * shell over the body parts, depending on the state bits reported by {@link DivineLightningClient}.
 */
public class DivineLightningLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	/** The outfit definition file, loaded as a resource. */
	public static final ResourceLocation OUTFIT =
			ResourceLocation.fromNamespaceAndPath("trnightmare", "outfits/baal_djinn_equip.json");

	/** One model pixel. */
	private static final float PX = 1 / 16f;

	/** Lightning boxes in pixels, per bone from the body onwards. */
	private static final float[][] BOXES = {
			{-4, 0, -2, 4, 12, 2},  // body
			{-3, -2, -2, 1, 10, 2}, // right arm
			{-1, -2, -2, 3, 10, 2}, // left arm
			{-2, 0, -2, 2, 12, 2},  // right leg
			{-2, 0, -2, 2, 12, 2},  // left leg
	};

	/**
	 * Set before the first read attempt, so a missing or unparsable file is not retried and the
	 * outfit stays null.
	 */
	@Nullable
	private static CosmeticDef outfit;
	private static boolean loaded;

	public DivineLightningLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	/** Reads the outfit file once; null when it is missing or could not be parsed. */
	@Nullable
	private static CosmeticDef outfit() {
		if (!loaded) {
			// Marked loaded before reading, so a failure is logged once and never retried.
			loaded = true;
			Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(OUTFIT);
			if (res.isPresent()) {
				try (Reader reader = res.get().openAsReader()) {
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					outfit = CosmeticDef.parse(OUTFIT, json);
				} catch (Exception e) {
					TRNightmare.LOGGER.error("Could not load the Baal Djinn Equip outfit {}", OUTFIT, e);
				}
			}
		}
		return outfit;
	}

	@Override
	public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer entity,
			float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		if (entity.isInvisible()) return;
		int state = DivineLightningClient.state(entity.getId());
		// Bits 1 and 2 are independent; zero means nothing to draw.
		if (state == 0) return;

		PlayerModel<AbstractClientPlayer> parent = getParentModel();
		ModelPart[] bones = {parent.head, parent.body, parent.rightArm, parent.leftArm, parent.rightLeg, parent.leftLeg};
		// Slots 0 to 5 cache the six bones; slot 6 holds the entity's own pose.
		Matrix4f[] mats = new Matrix4f[7];
		VFXHelper.Layers layers = new VFXHelper.Layers();
		CosmeticPartRenderer.Context cc = RaceCosmeticsClient.context(
				entity, partialTick, limbSwing, limbSwingAmount, light);
		float age = entity.tickCount + partialTick;

		// Bit 2: the Baal Djinn Equip outfit.
		if ((state & 2) != 0) {
			CosmeticDef def = outfit();
			if (def != null) {
				int[] slots = def.defaults();
				for (CosmeticDef.PartDef part : def.parts()) {
					// Bone numbers above 6 fall back to the entity's own pose in slot 6.
					int b = Math.min(part.bone(), 6);
					Matrix4f mat = space(pose, mats, bones, b);
					if (b == 2 && cc.slim()) {
						// Narrow the right arm pieces to the slim model.
						mat = new Matrix4f(mat).translate(PX, 0, 0).scale(0.75f, 1.0f, 1.0f).translate(-PX, 0, 0);
					}
					CosmeticPartRenderer.render(layers, mat, def, slots, part, cc);
				}
			}
		}

		// Bit 1: the lightning shell.
		if ((state & 1) != 0) {
			// Starts at 1, so the head gets no shell; BOXES is offset by one.
			for (int b = 1; b < bones.length; b++) {
				// Cloned because BOXES is shared; editing it in place would narrow the slim arms
				// again every frame.
				float[] box = BOXES[b - 1].clone();
				// Right arm -3..1 becomes -2..1, left arm -1..3 becomes -1..2.
				if (cc.slim() && b == 2) box[0] += 1; // slim arms are 3 pixels wide
				else if (cc.slim() && b == 3) box[3] -= 1;
				// Scaled so the box can be given in pixels.
				Matrix4f mat = new Matrix4f(space(pose, mats, bones, b)).scale(PX, PX, PX);
				VFXHelper.Firing.baalScales(layers, mat, box[0], box[1], box[2], box[3], box[4], box[5],
						age, 1, b * 0.13);
			}
		}

		// Everything gathered above is emitted in one pass.
		layers.emit(buffers, pose.last().pose());
	}

	/** The cached pose of a bone; indices past the bones use the entity's own pose. */
	private static Matrix4f space(PoseStack pose, Matrix4f[] mats, ModelPart[] bones, int b) {
		if (mats[b] == null) {
			// Push and pop so a bone transform never leaks into the caller's pose.
			pose.pushPose();
			if (b < bones.length) bones[b].translateAndRotate(pose);
			mats[b] = new Matrix4f(pose.last().pose());
			pose.popPose();
		}
		return mats[b];
	}
}
