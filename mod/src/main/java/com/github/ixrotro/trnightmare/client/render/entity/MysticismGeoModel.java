/*
 * Builds the GeckoLib geometry, texture and animation locations for a mysticism entity model under
 * the trnightmare namespace, all from one asset name fixed at construction.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.mysticism.AbstractMysticismGeoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Geckolib model that pulls geo / texture / animations from
 * {@code assets/trnightmare/...} for the summoned mysticism creature,
 * all named after the given asset name.
 */
public class MysticismGeoModel<T extends AbstractMysticismGeoEntity> extends GeoModel<T> {

    private final String assetName;

    public MysticismGeoModel(String assetName) {
        this.assetName = assetName;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // The animatable is ignored, so every entity sharing this model loads the same files;
        // asset name foo gives trnightmare:geo/foo.geo.json.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/" + assetName + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Asset name foo gives textures/entity/foo.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/" + assetName + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/" + assetName + ".animation.json");
    }
}
