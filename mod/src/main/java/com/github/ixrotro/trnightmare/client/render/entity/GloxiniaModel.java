/*
 * Gives GeckoLib Gloxinia's fixed model, texture and animation locations, built once as constants.
 * After each animation pass it turns the Head bone toward where the entity is looking, except
 * during action 7.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.demon.GloxiniaEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class GloxiniaModel extends GeoModel<GloxiniaEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/gloxinia.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/gloxinia.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/gloxinia.animation.json");

    @Override
    public ResourceLocation getModelResource(GloxiniaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GloxiniaEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GloxiniaEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(GloxiniaEntity animatable, long instanceId,
                                    AnimationState<GloxiniaEntity> animationState) {
        // The base pass runs first, and the head rotation below is then written over whatever the
        // animation set for that bone.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // During action 7 the head is left to the animation.
        if (animatable.action() == 7) {
            return;
        }
        EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        // Without entity model data there is no look angle, so the head keeps the animated pose.
        if (data == null) {
            return;
        }
        this.getBone("Head").ifPresent(head -> {
            // The pitch and yaw arrive in degrees, while bone rotations are in radians, so a 90
            // degree pitch becomes PI/2.
            head.setRotX(data.headPitch() * (Mth.PI / 180f));
            head.setRotY(data.netHeadYaw() * (Mth.PI / 180f));
        });
    }
}
