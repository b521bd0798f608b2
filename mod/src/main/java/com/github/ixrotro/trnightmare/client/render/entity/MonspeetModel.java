/*
 * Returns the same three Monspeet resource locations for every instance. Each frame, after the
 * superclass hook, it may overwrite the head bone's X and Y rotation with the entity's look
 * angles. The early returns come before the look data is read. In those cases the bone is left
 * untouched, and whatever pose it already has this frame stays in place.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.demon.MonspeetEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for Monspeet. The head tracks where he looks, except during
 * action 5 and while dying, when the animation alone drives it.
 */
public class MonspeetModel extends GeoModel<MonspeetEntity>
{
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/monspeet.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/monspeet.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/monspeet.animation.json");

    @Override
    public ResourceLocation getModelResource(MonspeetEntity animatable)
    {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MonspeetEntity animatable)
    {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MonspeetEntity animatable)
    {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(MonspeetEntity animatable, long instanceId, AnimationState<MonspeetEntity> animationState)
    {
        super.setCustomAnimations(animatable, instanceId, animationState);

        // No head tracking during action 5 or while dying.
        if (animatable.action() == 5 || animatable.isDeadOrDying()) return;

        // The look angles come from GeckoLib's entity model data; when it is missing, the head is
        // left alone.
        EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (entityData == null) return;

        // The angles are in degrees and bones take radians, so a netHeadYaw of -45 becomes about
        // -0.785. If there is no "Head" bone, nothing changes.
        getBone("Head").ifPresent(head -> {
            head.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
        });
    }
}
