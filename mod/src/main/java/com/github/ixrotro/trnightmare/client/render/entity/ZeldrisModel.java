/*
 * Points GeckoLib at Zeldris's model, texture and animation files. After the parent's custom
 * animation step, it turns the Head bone to follow the entity's look angles for the frame.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.demon.ZeldrisEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/** GeckoLib model binding for Zeldris, with head look applied to the Head bone. */
public class ZeldrisModel extends GeoModel<ZeldrisEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "geo/zeldris.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/zeldris.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "animations/zeldris.animation.json");

    @Override
    public ResourceLocation getModelResource(ZeldrisEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ZeldrisEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ZeldrisEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(ZeldrisEntity entity, long instanceId,
                                    AnimationState<ZeldrisEntity> animationState) {
        // The head angles are written after the parent call, so they are the last values this
        // method sets on the bone.
        super.setCustomAnimations(entity, instanceId, animationState);
        EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        // Without entity model data there is no look angle to apply, so the head keeps whatever
        // the animation gave it.
        if (data == null) {
            return;
        }
        // A model with no Head bone is skipped quietly through the Optional.
        getBone("Head").ifPresent(head -> {
            // Look angles arrive in degrees; for example, a head pitch of 30 becomes about 0.524
            // radians.
            head.setRotX(data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(data.netHeadYaw() * Mth.DEG_TO_RAD);
        });
    }
}
