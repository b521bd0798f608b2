/*
 * Supplies GeckoLib with fixed resource paths for the Memory Sword. Geometry, texture and
 * animation all come from the trnightmare namespace under the memory file name, and the animatable
 * argument is never consulted, so every stack renders and animates the same way.
 */
package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.main.weapon.MemorySwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Models for {@link MemorySwordItem} (GeckoLib).
 */
public class MemorySwordGeoModel extends GeoModel<MemorySwordItem> {
    @Override
    public ResourceLocation getModelResource(MemorySwordItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/memory.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(MemorySwordItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/memory.png");
    }

    @Override
    public ResourceLocation getAnimationResource(MemorySwordItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/memory.animation.json");
    }
}
