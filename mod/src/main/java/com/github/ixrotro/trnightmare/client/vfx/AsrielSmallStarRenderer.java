/*
 * Renders a small spinning star whose color cycles through hues, and registers it for rainbow
 * afterimages. render draws the live star and records its trail each frame; renderGhost redraws it
 * smaller and unspun in the afterimage color it is given.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.entity.asriel.AsrielSmallStarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

public class AsrielSmallStarRenderer extends EntityRenderer<AsrielSmallStarEntity>
		implements RainbowAfterimages.GhostRenderer<AsrielSmallStarEntity> {

	private static final float SIZE = 0.6F;

	/**
	 * Afterimages last 16 ticks.
	 */
	private static final int TRAIL_LIFETIME = 16;

	private static final float SPIN_SPEED = 18F;

	public AsrielSmallStarRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void render(AsrielSmallStarEntity entity, float yaw, float partialTicks, PoseStack pose,
			MultiBufferSource buffers, int packedLight) {
		float age = entity.tickCount + partialTicks;
		RainbowAfterimages.track(entity, TRAIL_LIFETIME);

		// Hue advances 0.02 per tick, so the color wraps every 50 ticks; saturation 0.5 keeps it
		// pastel.
		int rgb = Mth.hsvToRgb(Mth.frac(entity.hue() + age * 0.02F), 0.5F, 1F);
		AsrielStarRenderer.drawStar(entityRenderDispatcher, pose, buffers,
				FastColor.ARGB32.color(255, rgb), SIZE, age * SPIN_SPEED);

		super.render(entity, yaw, partialTicks, pose, buffers, packedLight);
	}

	@Override
	public void renderGhost(AsrielSmallStarEntity entity, PoseStack pose, MultiBufferSource buffers, int argb) {
		// Ghosts use 85% size and zero spin, with the caller's ARGB in place of the hue.
		AsrielStarRenderer.drawStar(entityRenderDispatcher, pose, buffers, argb, SIZE * 0.85F, 0F);
	}

	@Override
	public ResourceLocation getTextureLocation(AsrielSmallStarEntity entity) {
		return AsrielStarRenderer.TEXTURE;
	}
}
