/*
 * Serves GeckoLib with the mist projectile's geometry, animation and texture, all taken from the
 * tensura namespace. The texture is the one passed to the constructor, or the predator mist
 * texture when that is null. Every frame, setCustomAnimations turns the root "all" bone to match
 * the entity's pitch and yaw, so the mesh follows the projectile's facing.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Client-side model for {@link ScavengerMistProjectile}: TenSura's shipped mist geometry and
 * animation with an optional per-spell texture override, falling back to the predator mist texture.
 */
public class ScavengerMistModel extends GeoModel<ScavengerMistProjectile> {

	private static final ResourceLocation MIST_GEO =
			ResourceLocation.fromNamespaceAndPath("tensura", "geo/entity/misc/gluttony_mist.geo.json");
	private static final ResourceLocation MIST_ANIM =
			ResourceLocation.fromNamespaceAndPath("tensura", "animations/entity/misc/gluttony_mist.animation.json");
	private static final ResourceLocation DEFAULT_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/misc/predator_mist.png");

	/**
	 * May be null, in which case getTextureResource falls back to DEFAULT_TEXTURE.
	 */
	private final ResourceLocation customTexture;

	public ScavengerMistModel(ResourceLocation customTexture) {
		this.customTexture = customTexture;
	}

	@Override
	public RenderType getRenderType(ScavengerMistProjectile animatable, ResourceLocation texture) {
		// The texture argument is ignored and getTextureResource is used instead, so the override
		// and fallback also decide the translucent render type.
		return RenderType.entityTranslucent(getTextureResource(animatable));
	}

	@Override
	public ResourceLocation getModelResource(ScavengerMistProjectile animatable) {
		return MIST_GEO;
	}

	@Override
	public ResourceLocation getTextureResource(ScavengerMistProjectile animatable) {
		return customTexture != null ? customTexture : DEFAULT_TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(ScavengerMistProjectile animatable) {
		return MIST_ANIM;
	}

	@Override
	public void setCustomAnimations(ScavengerMistProjectile animatable, long instanceId, AnimationState<ScavengerMistProjectile> animationState) {
		// The bone is looked up by name each frame, and the rotation is skipped if the geometry
		// has no "all" bone.
		GeoBone all = this.getAnimationProcessor().getBone("all");
		if (all != null) {
			Entity entity = animationState.getData(DataTickets.ENTITY);
			// Multiplying by -0.017453292 (-π/180) turns degrees into radians with the sign
			// flipped, so the mesh follows the entity's pitch and yaw.
			all.setRotX(entity.getXRot() * -0.017453292F);
			all.setRotY(entity.getYRot() * -0.017453292F);
		}
	}
}
