/*
 * Gives GeckoLib fixed geometry, texture and animation files for the Milim wrath boss. Each method
 * ignores the entity passed in, so every instance uses the same assets.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrSentientBossMilimWrathModel extends GeoModel<TrSentientBossMilimWrathEntity> {
    @Override
    public ResourceLocation getModelResource(TrSentientBossMilimWrathEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/milim_nava.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossMilimWrathEntity animatable) {
        // This texture file name differs from the base name of the geometry and animation files,
        // so renaming assets means updating this path separately.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/milim_nava_new.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossMilimWrathEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/milim_nava.geo.animation.json");
    }
}
