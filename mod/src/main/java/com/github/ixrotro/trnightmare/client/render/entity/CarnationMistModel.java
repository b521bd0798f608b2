/*
 * Supplies GeckoLib with the geometry, animation, texture and render type for the mist projectile,
 * and turns the whole model to follow where the entity points. Geometry and animation are read
 * from the "tensura" namespace. The texture is the one given to the constructor when it is
 * non-null, otherwise a "trnightmare" one. The chosen texture then reaches getRenderType, so
 * either texture is drawn translucently.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.beam.CarnationMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Mist model for Carnation projectiles; uses the supplied texture when one is given,
 * otherwise the default carnation mist texture.
 */
public class CarnationMistModel extends GeoModel<CarnationMistProjectile> {
    /**
     * Null selects the default mist texture; it is fixed at construction and shared by every
     * projectile this model instance draws.
     */
    private final ResourceLocation customTexture;

    public CarnationMistModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public RenderType getRenderType(CarnationMistProjectile animatable, ResourceLocation texture) {
        // Translucent, so the alpha in the mist texture blends with whatever is behind it.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public ResourceLocation getModelResource(CarnationMistProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "geo/entity/misc/gluttony_mist.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CarnationMistProjectile animatable) {
        if (customTexture != null) return customTexture;
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/carnation_mist.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CarnationMistProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "animations/entity/misc/gluttony_mist.animation.json");
    }

    @Override
    public void setCustomAnimations(CarnationMistProjectile animatable, long instanceId, AnimationState<CarnationMistProjectile> animationState) {
        // Only the bone named "all" is turned; a geometry without that bone renders unrotated.
        GeoBone all = getAnimationProcessor().getBone("all");
        if (all != null) {
            Entity entity = animationState.getData(DataTickets.ENTITY);
            // Degrees become radians and are negated: a pitch of 90 gives rotX of about -1.571.
            all.setRotX(entity.getXRot() * ((float) Math.PI / 180.0f) * -1.0f);
            all.setRotY(entity.getYRot() * ((float) Math.PI / 180.0f) * -1.0f);
        }
    }
}
