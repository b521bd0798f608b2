/*
 * Supplies GeckoLib with Masayuuki's geometry, texture and animation files. Each getter returns
 * the same fixed trnightmare path whatever entity it is given.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model wrapper for {@link TrSentientBossMasayuukiEntity}.
 */
public class MasayuukiModel extends GeoModel<TrSentientBossMasayuukiEntity> {

    @Override
    public ResourceLocation getModelResource(TrSentientBossMasayuukiEntity entity) {
        // All three paths use the trnightmare namespace, so the files must exist under that mod's
        // assets.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/masayuuki.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossMasayuukiEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/masayuuki_new.png");
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossMasayuukiEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/masayuuki_model.animation.json");
    }
}
