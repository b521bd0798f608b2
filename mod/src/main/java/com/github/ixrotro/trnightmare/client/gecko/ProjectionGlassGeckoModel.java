/*
 * Points GeckoLib at the geometry, texture and animation files under the trnightmare namespace. It
 * returns the same three locations whatever animatable is passed in.
 */
package com.github.ixrotro.trnightmare.client.gecko;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ProjectionGlassGeckoModel extends GeoModel<ProjectionGlassAnimatable> {

    @Override
    public ResourceLocation getModelResource(ProjectionGlassAnimatable animatable) {
        // A new ResourceLocation is built on each call; nothing is cached here.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/projectionglass.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ProjectionGlassAnimatable animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/projectionglass.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ProjectionGlassAnimatable animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/projectionglass.animation.json");
    }
}
