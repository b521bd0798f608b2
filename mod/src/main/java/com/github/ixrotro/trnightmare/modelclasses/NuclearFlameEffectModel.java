/*
 * Tells GeckoLib which geometry, texture and animation files to use for the nuclear flame effect
 * entity, and draws it on the translucent entity layer. The three paths are the same ones
 * NuclearFlameModel returns for the projectile, so the effect and the projectile share one set of
 * assets.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NuclearFlameEffectEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NuclearFlameEffectModel extends GeoModel<NuclearFlameEffectEntity> {

    @Override
    public ResourceLocation getModelResource(NuclearFlameEffectEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/nuclearflame.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NuclearFlameEffectEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/nuclearflame.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NuclearFlameEffectEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/nuclearflame.animation.json");
    }

    /**
     * The translucent layer lets the transparent parts of the flame texture blend with the scene
     * instead of drawing solid.
     */
    @Override
    public RenderType getRenderType(NuclearFlameEffectEntity animatable, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
