/*
 * Supplies GeckoLib geometry, texture and animation paths for the black hole entity, all from this
 * mod's namespace. The texture can be overridden per model instance through the constructor, and
 * the fixed default is used otherwise.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BeelzebuthBlackHoleModel extends GeoModel<BeelzebuthBlackHoleEntity> {

    private final ResourceLocation customTexture;

    /** Colored variant — texture supplied explicitly. */
    public BeelzebuthBlackHoleModel(ResourceLocation customTexture) {
        this.customTexture = customTexture;
    }

    @Override
    public ResourceLocation getModelResource(BeelzebuthBlackHoleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/beelzebuth_black_hole.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BeelzebuthBlackHoleEntity animatable) {
        // A null customTexture falls through to the fixed default texture path, so passing null
        // selects the uncolored look.
        if (customTexture != null) return customTexture;
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/entity/beelzebuth_black_hole.png");
    }

    @Override
    public ResourceLocation getAnimationResource(BeelzebuthBlackHoleEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/beelzebuth_black_hole.animation.json");
    }
}
