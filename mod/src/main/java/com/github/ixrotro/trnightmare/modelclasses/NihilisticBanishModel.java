/*
 * Points GeckoLib at fixed geometry, texture and animation files in this mod's namespace for the
 * entity, and draws it with a translucent render type.
 */
package com.github.ixrotro.trnightmare.modelclasses;

import com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NihilisticBanishModel extends GeoModel<NihilisticBanishEntity> {

    @Override
    public ResourceLocation getModelResource(NihilisticBanishEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "geo/nihilisticbanish.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NihilisticBanishEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/entity/nihilisticbanish.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NihilisticBanishEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "animations/nihilisticbanish.animation.json");
    }

    @Override
    public RenderType getRenderType(NihilisticBanishEntity animatable, ResourceLocation texture) {
        // Uses the texture the renderer passes in, which is normally the one returned by
        // getTextureResource, and lets transparent pixels blend with the scene behind.
        return RenderType.entityTranslucent(texture);
    }
}
