/*
 * Plain GeckoLib item renderer for GilgameshGenesisWeaponItem that adds nothing beyond wiring in
 * EaSwordGeoModel.
 */
package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.GilgameshGenesisWeaponItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class EaSwordGeoRenderer extends GeoItemRenderer<GilgameshGenesisWeaponItem> {
    public EaSwordGeoRenderer() {
        super(new EaSwordGeoModel());
    }
}
