/*
 * GeckoLib model for Beelzebuth's mist projectile. It takes geometry and animation from Tensura's
 * gluttony mist and uses the texture given to the constructor, or Tensura's predator mist texture
 * when that is null. It always draws translucent, and each frame it turns the "all" bone to the
 * entity's pitch and yaw.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Reuses Tensura's gluttony mist geo/animation for Beelzebuth's mist
 * projectile, with an optional custom texture.
 */
public class BeelzebuthMistModel extends GeoModel<BeelzebuthMistProjectile> {
    private static final ResourceLocation GLUTTONY_GEO = ResourceLocation.fromNamespaceAndPath(
            "tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation GLUTTONY_ANIM = ResourceLocation.fromNamespaceAndPath(
            "tensura", "animations/entity/misc/gluttony_mist.animation.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "tensura", "textures/entity/misc/predator_mist.png");

    /**
     * May be null, which selects DEFAULT_TEXTURE.
     */
    private final ResourceLocation customTexture;

    public BeelzebuthMistModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public RenderType getRenderType(BeelzebuthMistProjectile animatable, ResourceLocation texture) {
        // Ignores the texture argument and asks getTextureResource, so the render type always uses
        // the same texture this model reports.
        return RenderType.entityTranslucent(getTextureResource(animatable));
    }

    @Override
    public ResourceLocation getModelResource(BeelzebuthMistProjectile animatable) {
        return GLUTTONY_GEO;
    }

    @Override
    public ResourceLocation getTextureResource(BeelzebuthMistProjectile animatable) {
        return customTexture != null ? customTexture : DEFAULT_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BeelzebuthMistProjectile animatable) {
        return GLUTTONY_ANIM;
    }

    @Override
    public void setCustomAnimations(BeelzebuthMistProjectile animatable, long instanceId,
                                    AnimationState<BeelzebuthMistProjectile> animationState) {
        GeoBone all = this.getAnimationProcessor().getBone("all");
        // A geo without an "all" bone keeps only its keyframed pose.
        if (all == null) return;
        Entity entity = animationState.getData(DataTickets.ENTITY);
        // Pitch and yaw are converted from degrees to radians and negated before they are applied
        // to the bone.
        all.setRotX(entity.getXRot() * Mth.DEG_TO_RAD * -1F);
        all.setRotY(entity.getYRot() * Mth.DEG_TO_RAD * -1F);
    }
}
