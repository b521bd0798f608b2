/*
 * Binds the memory sword GeckoLib item model to fixed geometry, texture and animation files under
 * the trnightmare namespace. The getters ignore the item instance, so every MemorySwordItem
 * renders with the same assets.
 */
package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.MemorySwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MemorySwordGeoModel extends GeoModel<MemorySwordItem> {
    /**
     * Built once as constants and returned unchanged on every render.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/memory.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/memory.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/memory.animation.json");

    @Override
    public ResourceLocation getModelResource(MemorySwordItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MemorySwordItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MemorySwordItem animatable) {
        return ANIMATION;
    }
}
