/*
 * Maps the nuclear flame projectile to its GeckoLib geometry, texture and animation, using fixed
 * paths under trnightmare that don't depend on the entity passed in. NuclearFlameRenderer builds
 * one of these for drawing, and the same three files also back NuclearFlameEffectModel.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.NuclearFlameProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NuclearFlameModel extends GeoModel<NuclearFlameProjectile> {

    @Override
    public ResourceLocation getModelResource(NuclearFlameProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/nuclearflame.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NuclearFlameProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/nuclearflame.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NuclearFlameProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/nuclearflame.animation.json");
    }

    /**
     * Returns the translucent entity layer for the given texture, so the see-through parts of the
     * flame blend with the scene.
     */
    @Override
    public RenderType getRenderType(NuclearFlameProjectile animatable, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
