/*
 * Gives GeckoLib the geometry, texture and animation files for Merlin, and makes the head bone
 * follow where the entity looks. The three resource getters ignore their argument, so every Merlin
 * instance shares the same files. In setCustomAnimations, the superclass hook runs first and the
 * head rotation is written afterwards, so the look angles replace whatever X and Y rotation the
 * head had before.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.merlin.MerlinEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for Merlin. Uses merlin.geo.json + merlin.animation.json and
 * turns the head bone toward where the entity is looking.
 */
public class MerlinModel extends GeoModel<MerlinEntity>
{
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/merlin.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/merlin.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/merlin.animation.json");

    @Override
    public ResourceLocation getModelResource(MerlinEntity animatable)
    {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MerlinEntity animatable)
    {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MerlinEntity animatable)
    {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(MerlinEntity animatable, long instanceId, AnimationState<MerlinEntity> animationState)
    {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // The entity model data carries the look angles in degrees; when it is missing, the head
        // keeps the pose it already has.
        EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (entityData == null) return;

        // If the model has no bone named "Head", nothing happens; otherwise a headPitch of 30
        // degrees becomes about 0.524 radians.
        getBone("Head").ifPresent(head -> {
            head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
        });
    }
}
