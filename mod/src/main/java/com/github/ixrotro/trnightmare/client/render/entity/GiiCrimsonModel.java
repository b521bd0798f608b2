/*
 * Points GeckoLib at the geometry, texture and animation files for TrSentientBossGiiCrimsonEntity,
 * all in the trnightmare namespace. Each getter ignores the entity it is given, so every instance
 * shares one set of assets.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GiiCrimsonModel extends GeoModel<TrSentientBossGiiCrimsonEntity> {
    @Override
    public ResourceLocation getModelResource(TrSentientBossGiiCrimsonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/gii_crimson.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossGiiCrimsonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/gii_crimson.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossGiiCrimsonEntity animatable) {
        // The animation file name carries a _model suffix that the geometry file lacks, so both
        // paths must match the asset files exactly as spelled.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/gii_crimson_model.animation.json");
    }
}
