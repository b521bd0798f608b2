/*
 * Points GeckoLib at the Veldanava boss's geometry, texture and animation files in the trnightmare
 * namespace. The animatable argument is unused, so every instance draws the same way.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVeldanavaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TrSentientBossVeldanavaModel extends GeoModel<TrSentientBossVeldanavaEntity> {
    @Override public ResourceLocation getModelResource(TrSentientBossVeldanavaEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/veldanava.geo.json");
    }
    @Override public ResourceLocation getTextureResource(TrSentientBossVeldanavaEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/veldanava.png");
    }
    @Override public ResourceLocation getAnimationResource(TrSentientBossVeldanavaEntity animatable) {
        // Unlike the Milim animation file, this file name has no geo segment, so each path must
        // match its asset file exactly.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/veldanava.animation.json");
    }
}
