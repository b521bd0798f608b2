/*
 * Draws an entity as one camera-facing textured square centered on its bounding box, pulsing in
 * size. The texture, base half-size and pulse strength are fixed per renderer instance.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class AsrielSpriteRenderer<T extends Entity> extends EntityRenderer<T> {

	private final ResourceLocation texture;
	private final float halfSize;
	private final float twinkle;

	public AsrielSpriteRenderer(EntityRendererProvider.Context context,
			ResourceLocation texture, float halfSize, float twinkle) {
		super(context);
		this.texture = texture;
		this.halfSize = halfSize;
		this.twinkle = twinkle;
	}

	@Override
	public ResourceLocation getTextureLocation(T entity) {
		return texture;
	}

	@Override
	public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
			int packedLight) {
		float age = entity.tickCount + partialTick;
		// Size swings by twinkle around halfSize; adding the entity id offsets the phase so nearby
		// entities pulse out of step. E.g. halfSize 0.6 and twinkle 0.12 range from 0.528 to
		// 0.672.
		float size = halfSize * (1F + twinkle * Mth.sin(age * 0.9F + entity.getId()));

		pose.pushPose();
		pose.translate(0F, entity.getBbHeight() * 0.5F, 0F);
		// Uses cutout without culling, white tint and full alpha.
		AsrielVfxDraw.billboard(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)),
				entityRenderDispatcher.cameraOrientation(), size, size, 0F, 0xFFFFFF, 255);
		pose.popPose();

		super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
	}
}
