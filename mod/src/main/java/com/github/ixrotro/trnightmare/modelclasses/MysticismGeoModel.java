/*
 * Resolves GeckoLib asset paths for mysticism entities from one name given at construction, so a
 * single class can draw many entity types. Each getter ignores the entity and builds a new
 * location on every call.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * One model class serves many mysticism entities. The asset name alone picks all three files.
 */
public class MysticismGeoModel<T extends AbstractMysticismGeoEntity> extends GeoModel<T> {

    /**
     * Spliced unchanged into each path, so it must use only characters a ResourceLocation path
     * accepts, or the getters throw.
     */
    private final String assetName;

    /**
     * For example, "rune" resolves to geo/rune.geo.json, textures/entity/rune.png and
     * animations/rune.animation.json.
     */
    public MysticismGeoModel(String assetName) {
        this.assetName = assetName;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "geo/" + this.assetName + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Textures sit under textures/entity, unlike the boss textures under textures/humanoids.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/entity/" + this.assetName + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "animations/" + this.assetName + ".animation.json");
    }
}
