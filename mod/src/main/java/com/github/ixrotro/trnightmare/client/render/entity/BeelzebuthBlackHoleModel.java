/*
 * Gives GeckoLib the geometry, texture and animation locations for the black hole entity. None of
 * the lookups read the entity passed in, so every entity drawn through one model instance looks
 * the same; only the texture can vary, set per instance through the constructor.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BeelzebuthBlackHoleModel extends GeoModel<BeelzebuthBlackHoleEntity> {
    /**
     * Texture override fixed at construction; null falls back to the bundled default texture.
     */
    private final ResourceLocation customTexture;

    public BeelzebuthBlackHoleModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public ResourceLocation getModelResource(BeelzebuthBlackHoleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/beelzebuth_black_hole.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BeelzebuthBlackHoleEntity animatable) {
        // A non-null override replaces only the texture, while geometry and animation keep their
        // fixed paths.
        if (customTexture != null) return customTexture;
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/beelzebuth_black_hole.png");
    }

    @Override
    public ResourceLocation getAnimationResource(BeelzebuthBlackHoleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/beelzebuth_black_hole.animation.json");
    }
}
