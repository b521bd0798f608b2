/*
 * Points GeckoLib at the projection glass geometry, texture and animation files in the trnightmare
 * namespace. Each getter ignores its argument and builds the same location, so every render of the
 * shared animatable uses one asset set.
 */
package com.github.ixrotro.trnightmare.client.render.gecko;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ProjectionGlassGeckoModel extends GeoModel<ProjectionGlassAnimatable> {
    @Override
    public ResourceLocation getModelResource(ProjectionGlassAnimatable animatable) {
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
