/*
 * Draws the spell familiar as a procedural fire figure from VFXHelper.Firing instead of a textured
 * model. Its colour comes from SpellcraftClient.look applied to the entity's look tag, and its
 * size and shape style come straight from that tag. Facing, walk cycle, attack pulse and death
 * fade are interpolated each frame, sent as one effect batch, and then passed to super.render.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.event.SpellcraftClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellFamiliarEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the spell manifestation as procedural fire poses ({@link VFXHelper.Firing}), unskinned —
 * its look (colour, size and shape style) comes from the entity's look data.
 */
public class SpellFamiliarRenderer extends EntityRenderer<SpellFamiliarEntity> {

	public SpellFamiliarRenderer(EntityRendererProvider.Context context) {
		super(context);
		// This is the ground shadow radius in blocks.
		this.shadowRadius = 0.4F;
	}

	@Override
	public ResourceLocation getTextureLocation(SpellFamiliarEntity entity) {
		// This is the block atlas, since the body is drawn through effect layers and not from a
		// texture.
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public boolean shouldRender(SpellFamiliarEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// The frustum is ignored, so the familiar renders whenever it is within 96 blocks of the
		// camera. Squared distances are compared to avoid a square root.
		return entity.distanceToSqr(camX, camY, camZ) < 96f * 96f;
	}

	@Override
	public void render(SpellFamiliarEntity entity, float entityYaw, float partialTick, PoseStack stack,
					   MultiBufferSource buffers, int packedLight) {
		float t = entity.tickCount + partialTick;
		float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
		Vec3 forward = Vec3.directionFromRotation(0f, bodyYaw);
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(entity.getPosition(partialTick));

		// Alpha drops linearly to 0 over 20 ticks once the familiar is dying.
		float alpha = entity.deathTime > 0 ? 1f - Mth.clamp((entity.deathTime + partialTick) / 20f, 0f, 1f) : 1f;
		float age = entity.attackAge(partialTick);
		// A half-sine pulse peaking at attack age 4, and 0 outside the 0 to 8 tick window.
		float attack = age >= 0f && age < 8f ? Mth.sin(age / 8f * Mth.PI) : 0f;

		VFXHelper.Layers fx = new VFXHelper.Layers();
		// Size and shape style are read straight from the look tag; CompoundTag returns 0 for a
		// key that is missing.
		VFXHelper.Firing.spellFamiliar(fx, null, cam, forward, t, entity.walkAnimation.position(partialTick),
				entity.walkAnimation.speed(partialTick), attack, alpha, SpellcraftClient.look(entity.look()),
				entity.look().getFloat("size"), entity.look().getInt("shape_style"));
		fx.emit(buffers, stack.last().pose());

		// Called after the effects are emitted, so anything the base renderer adds, such as a name
		// tag, is drawn last.
		super.render(entity, entityYaw, partialTick, stack, buffers, packedLight);
	}
}
