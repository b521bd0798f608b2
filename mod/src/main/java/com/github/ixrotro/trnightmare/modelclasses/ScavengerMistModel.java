/*
 * Supplies GeckoLib with the resources for the scavenger mist projectile, with the texture chosen
 * once per model instance through the constructor. Each frame it also turns the model's "all" bone
 * to follow the entity's facing. getRenderType and getTextureResource share the same texture
 * choice, so a custom texture reaches both the texture binding and the render layer.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.beam.ScavengerMistProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

/**
 * Uses tensura's gluttony mist geometry and animation, but takes a custom texture
 * ResourceLocation at construction time; falls back to predator_mist.png when it is null.
 */
public class ScavengerMistModel extends GeoModel<ScavengerMistProjectile> {
    private static final ResourceLocation MIST_GEO = ResourceLocation.fromNamespaceAndPath("tensura", "geo/entity/misc/gluttony_mist.geo.json");
    private static final ResourceLocation MIST_ANIM = ResourceLocation.fromNamespaceAndPath("tensura", "animations/entity/misc/gluttony_mist.animation.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/misc/predator_mist.png");

    /**
     * May be null, in which case getTextureResource substitutes DEFAULT_TEXTURE.
     */
    private final ResourceLocation customTexture;

    public ScavengerMistModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public RenderType getRenderType(ScavengerMistProjectile animatable, ResourceLocation texture) {
        // Ignores the texture argument and asks getTextureResource instead, so the layer is always
        // built from the custom or default texture this model picked.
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
        // When the geometry has no bone named "all", no rotation is applied.
        GeoBone all = this.getAnimationProcessor().getBone("all");
        if (all != null) {
            Entity entity = animationState.getData(DataTickets.ENTITY);
            // Pitch and yaw arrive in degrees, and multiplying by -π/180 turns them into radians
            // with the sign flipped, so a yaw of 90 becomes about -1.571.
            all.setRotX(entity.getXRot() * -((float) Math.PI / 180F));
            all.setRotY(entity.getYRot() * -((float) Math.PI / 180F));
        }
    }
}
