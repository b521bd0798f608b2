/*
 * Tells GeckoLib where to find the geometry, texture and animation files for the Gilgamesh genesis
 * weapon item. Each method ignores the item passed in and returns a fixed path in the trnightmare
 * namespace, so every stack shares one look and one animation set.
 */
package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.main.weapon.GilgameshGenesisWeaponItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class EaSwordGeoModel extends GeoModel<GilgameshGenesisWeaponItem> {
    @Override
    public ResourceLocation getModelResource(GilgameshGenesisWeaponItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/ea_sword.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GilgameshGenesisWeaponItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/ea_sword.png");
    }

    @Override
    public ResourceLocation getAnimationResource(GilgameshGenesisWeaponItem animatable) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/ea_sword.animation.json");
    }
}
