package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.trader.BattlewillTraderEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for the Battlewill trader, using fixed trnightmare geo, texture and animation
 * files and adding head look on top of the keyframed animation.
 */
public class BattlewillTraderModel extends GeoModel<BattlewillTraderEntity> {

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/battlewill_trader.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/battlewill_trader.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/battlewill_trader.animation.json");

    @Override
    public ResourceLocation getModelResource(BattlewillTraderEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BattlewillTraderEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BattlewillTraderEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(BattlewillTraderEntity entity, long instanceId,
                                    AnimationState<BattlewillTraderEntity> animationState) {
        // The base processing runs first, so the head offsets below are added to the animated pose
        // and are not overwritten by it.
        super.setCustomAnimations(entity, instanceId, animationState);

        EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        // Without entity model data there are no look angles, so the head keeps its animated
        // rotation.
        if (data == null) {
            return;
        }

        // The bone name must match the geo file exactly; if no bone has that name, the Optional is
        // empty and nothing happens.
        getBone("Head").ifPresent(head -> {
            // Adds to the current rotation rather than setting it, so looking stacks on any head
            // keyframes; degrees are converted to radians.
            head.setRotX(head.getRotX() + data.headPitch() * Mth.DEG_TO_RAD);
            head.setRotY(head.getRotY() + data.netHeadYaw() * Mth.DEG_TO_RAD);
        });
    }
}
