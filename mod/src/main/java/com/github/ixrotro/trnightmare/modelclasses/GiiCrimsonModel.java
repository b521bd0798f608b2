/*
 * Points GeckoLib at fixed geometry, texture and animation files for the boss entity, so every
 * instance looks the same.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class GiiCrimsonModel extends GeoModel<TrSentientBossGiiCrimsonEntity> {

    @Override
    public ResourceLocation getModelResource(TrSentientBossGiiCrimsonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "geo/gii_crimson.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossGiiCrimsonEntity animatable) {
        // The texture is read from the textures/humanoids folder, not textures/entity, so the file
        // must be placed there.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/humanoids/gii_crimson.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossGiiCrimsonEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "animations/gii_crimson_model.animation.json");
    }
}
