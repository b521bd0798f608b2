/*
 * Draws one ring each frame from its interpolated normal, spin, index and hit flash, centred 1.6
 * blocks above the entity's origin. The camera offset is taken relative to the interpolated
 * position so the firing-visuals library can face the geometry to it, and the built layers are
 * emitted under the current pose.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.entity.endboss.AstrolabeRingEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/// Draws one of the Astrolabe's rings, oriented by the entity's normal and spin.
public class AstrolabeRingRenderer extends EntityRenderer<AstrolabeRingEntity> {
	/// The ring's radius in blocks.
	public static final float RADIUS = 1.45F;

	public AstrolabeRingRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0F;
	}

	@Override
	public boolean shouldRender(AstrolabeRingEntity entity, Frustum frustum, double camX, double camY, double camZ) {
		// The one-block margin keeps the ring drawn while it overlaps the screen edge.
		return entity.shouldRender(camX, camY, camZ)
				&& frustum.isVisible(entity.getBoundingBox().inflate(1));
	}

	@Override
	public ResourceLocation getTextureLocation(AstrolabeRingEntity entity) {
		return TextureAtlas.LOCATION_BLOCKS;
	}

	@Override
	public void render(AstrolabeRingEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		float t = entity.tickCount + partial;
		Vec3 center = entity.getPosition(partial);
		Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(center);
		// the world supplies the light: darker places dim the ring
		float bright = 0.6F + 0.4F * Math.max(
				LightTexture.block(light),
				LightTexture.sky(light)) / 15F;
		VFXHelper.Layers layers = new VFXHelper.Layers();
		VFXHelper.Firing.astrolabeRing(layers, null, cam,
				new Vec3(0, 1.6F, 0),
				entity.normal(partial), entity.spin(partial), RADIUS,
				entity.index(), entity.hitFlash(partial), t, bright, 1F);
		layers.emit(buffers, pose.last().pose());
	}
}
