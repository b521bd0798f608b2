/*
 * Gives GeckoLib fixed geometry, texture and animation files for the Michael boss entity. Each
 * getter ignores its argument, so every instance shares these three resources. No bone is changed
 * by hand, so the animation file alone poses the model.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMichaelManasEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MichaelModel extends GeoModel<TrSentientBossMichaelManasEntity>
{
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/michael.geo.json");
    /**
     * The texture sits under textures/humanoids, not textures/entity like Merlin's.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/michael.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/michael.animation.json");

    @Override
    public ResourceLocation getModelResource(TrSentientBossMichaelManasEntity animatable)
    {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(TrSentientBossMichaelManasEntity animatable)
    {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(TrSentientBossMichaelManasEntity animatable)
    {
        return ANIMATION;
    }

}
