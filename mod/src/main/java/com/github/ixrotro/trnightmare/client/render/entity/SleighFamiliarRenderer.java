/*
 * Draws sleigh familiars with no model mesh: each frame it gathers interpolated facing, walk
 * cycle, attack pulse, death fade and light level. It then passes these to the VFXHelper.Firing
 * pose that matches the entity's kind. The effects are emitted before super.render runs.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.sleighbeggy.SleighFamiliarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the sleigh's summons with {@link VFXHelper.Firing} poses: Ruth, Fire Spirit and
 * Wyrmling — each with its attack tell and a limb cycle following walk speed; the Fire Spirit
 * also throws a bolt at its target.
 */
public class SleighFamiliarRenderer extends EntityRenderer<SleighFamiliarEntity> {

	public SleighFamiliarRenderer(EntityRendererProvider.Context context) {
		super(context);
		// This is the ground shadow radius in blocks, since no model sets a size here.
		this.shadowRadius = 0.4F;
	}

	@Override
	public ResourceLocation getTextureLocation(SleighFamiliarEntity entity) {
		// This is the block atlas; the visible body is drawn through the effect layers instead of
		// a skinned model.
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public void render(SleighFamiliarEntity entity, float entityYaw, float partialTick, PoseStack stack,
					   MultiBufferSource buffers, int packedLight) {
		float t = entity.tickCount + partialTick;
		// rotLerp interpolates the body yaw across the ±180° wrap, so the facing does not spin the
		// long way round.
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		// Pitch 0 keeps the facing vector horizontal.
		Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));

		float walkPos = entity.walkAnimation.position(partialTick);
		float walk = entity.walkAnimation.speed(partialTick);
		float age = entity.attackAge(partialTick);
		// A half-sine pulse over the first 8 ticks of an attack: age 0 gives 0, age 4 gives 1 and
		// age 8 gives 0 again. A negative age means no attack.
		float attack = age >= 0f && age < 8f ? Mth.sin(age / 8f * Mth.PI) : 0f;
		// Fades out over 20 death ticks; for example, deathTime 10 with partialTick 0 gives an
		// alpha of 0.5.
		float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
		// The brighter of block and sky light is mapped from 0 to 15 onto a range of 0.35 to 1, so
		// a familiar in full darkness still shows at 35%.
		float bright = 0.35f + 0.65f * Mth.clamp(Math.max(LightTexture.block(packedLight),
				LightTexture.sky(packedLight)) / 15f, 0f, 1f);
		long seed = entity.getId();

		VFXHelper.Layers fx = new VFXHelper.Layers();
		switch (entity.kind()) {
			case RUTH -> VFXHelper.Firing.sleighRuth(fx, null, cam, forward, t, walkPos, walk,
					attack, entity.sitAmount(partialTick), alpha, bright);
			case FIRE_SPIRIT -> {
				VFXHelper.Firing.sleighFireSpirit(fx, null, cam, forward, t, attack, alpha, bright,
						seed);
				Entity target = entity.boltTarget();
				// The bolt shows only in the same 8-tick window as the attack pulse, and only
				// while a target exists.
				if (target != null && age >= 0 && age < 8) {
					// The bolt aims at the target's mid-height, given as an offset from the
					// familiar.
					Vec3 to = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.5, 0)
							.subtract(entity.getPosition(partialTick));
					// The bolt leaves from 0.45 blocks ahead of the familiar and 0.95 blocks up.
					Vec3 from = forward.scale(0.45).add(0, 0.95, 0);
					VFXHelper.Firing.sleighFireBolt(fx, null, cam, from, to, age, 8f);
				}
			}
			case WYRMLING -> VFXHelper.Firing.sleighWyrmling(fx, null, cam, forward, t, attack,
					alpha, bright);
		}
		fx.emit(buffers, stack.last().pose());

		super.render(entity, entityYaw, partialTick, stack, buffers, packedLight);
	}
}
