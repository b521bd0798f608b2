/*
 * Renders the mist projectile with Tensura's Gluttony Mist mesh and animation files but with its
 * own texture. The texture comes from the constructor, or from this mod's carnation mist image
 * when none is given. The render type uses the texture argument the renderer passes in, and each
 * frame the root bone follows the entity's pitch and yaw.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders Carnation's mist projectile. Always uses the Gluttony Mist geo/animation
 * files for the mesh shape and swarm animation, but accepts an external texture.
 */
public class CarnationMistModel extends GeoModel<CarnationMistProjectile> {

    /** May be null — falls back to carnation_mist.png. */
    private final ResourceLocation customTexture;

    public CarnationMistModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public RenderType getRenderType(CarnationMistProjectile animatable, ResourceLocation texture) {
        // Uses the texture handed in by the caller rather than calling getTextureResource itself,
        // so the result depends on the renderer passing this model's texture.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public ResourceLocation getModelResource(CarnationMistProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CarnationMistProjectile animatable) {
        // A non-null constructor argument always wins; the default is rebuilt on each call because
        // no constant holds it.
        if (customTexture != null) return customTexture;
        // Default carnation variant texture
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/entity/carnation_mist.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CarnationMistProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "tensura", "animations/entity/misc/gluttony_mist.animation.json");
    }

    @Override
    public void setCustomAnimations(CarnationMistProjectile animatable, long instanceId,
                                    AnimationState<CarnationMistProjectile> animationState) {
        // A missing "all" bone skips the rotation entirely instead of failing.
        GeoBone all = this.getAnimationProcessor().getBone("all");
        if (all != null) {
            Entity entity = animationState.getData(DataTickets.ENTITY);
            // The same degrees-to-negated-radians conversion as for pitch; for example, a yaw of
            // 180° becomes about -3.142 on the bone's Y axis.
            all.setRotX(entity.getXRot() * -((float) Math.PI / 180F));
            all.setRotY(entity.getYRot() * -((float) Math.PI / 180F));
        }
    }
}
