/*
 * Points GeckoLib at fixed geometry, texture and animation files in this mod's namespace for the
 * projectile, and draws it translucent. None of the paths depend on the entity's state.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.projectile.ForbiddenProjectile;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ForbiddenModel extends GeoModel<ForbiddenProjectile> {

    @Override
    public ResourceLocation getModelResource(ForbiddenProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "geo/forbidden.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ForbiddenProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/entity/forbidden.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ForbiddenProjectile animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "animations/forbidden.animation.json");
    }

    @Override
    public RenderType getRenderType(ForbiddenProjectile animatable, ResourceLocation texture) {
        // Translucent drawing lets partly transparent pixels of the texture blend with what lies
        // behind the projectile.
        return RenderType.entityTranslucent(texture);
    }
}
