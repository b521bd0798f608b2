/*
 * Binds the Ea sword GeckoLib item model to fixed geometry, texture and animation files under the
 * trnightmare namespace. The three getters ignore the item instance, so every
 * GilgameshGenesisWeaponItem renders with the same assets.
 */
package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.GilgameshGenesisWeaponItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class EaSwordGeoModel extends GeoModel<GilgameshGenesisWeaponItem> {
    /**
     * Locations are built once and reused on every render.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "geo/ea_sword.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/item/ea_sword.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "animations/ea_sword.animation.json");

    @Override
    public ResourceLocation getModelResource(GilgameshGenesisWeaponItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GilgameshGenesisWeaponItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GilgameshGenesisWeaponItem animatable) {
        return ANIMATION;
    }
}
