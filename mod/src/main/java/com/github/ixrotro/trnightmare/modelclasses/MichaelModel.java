/*
 * Gives GeckoLib fixed model, texture and animation locations for the Michael boss. Each getter
 * ignores its entity argument and returns the same object, so every Michael entity draws and
 * animates alike.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Asset locations are built once as constants and shared by all instances.
 */
public class MichaelModel extends GeoModel<TrSentientBossMichaelManasEntity> {

    /**
     * The path is resolved inside the trnightmare namespace, so the file sits in that mod's assets
     * geo folder.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "geo/michael.geo.json");
    /**
     * The texture lives under textures/humanoids, like the other boss models.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/michael.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "animations/michael.animation.json");

    @Override
    public ResourceLocation getModelResource(TrSentientBossMichaelManasEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossMichaelManasEntity animatable) {
        // The same instance is returned every call, never a new location.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossMichaelManasEntity animatable) {
        return ANIMATION;
    }
}
