/*
 * Item renderer for the Gilgamesh genesis weapon, built on a new EaSwordGeoModel so GeckoLib loads
 * the ea_sword assets.
 */
package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.main.weapon.GilgameshGenesisWeaponItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class EaSwordGeoRenderer extends GeoItemRenderer<GilgameshGenesisWeaponItem> {
    public EaSwordGeoRenderer() {
        super(new EaSwordGeoModel());
    }
}
