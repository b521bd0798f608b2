/*
 * Points GeckoLib at fixed geometry, texture and animation files for the boss entity, with no
 * per-instance variation.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MasayuukiModel extends GeoModel<TrSentientBossMasayuukiEntity> {

    @Override
    public ResourceLocation getModelResource(TrSentientBossMasayuukiEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "geo/masayuuki.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossMasayuukiEntity animatable) {
        // The texture path ends in "_new", and it is the only texture this model ever returns, so
        // that file has to exist at this exact name.
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/humanoids/masayuuki_new.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossMasayuukiEntity trSentientBossMasayuukiEntity) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "animations/masayuuki_model.animation.json");
    }
}
