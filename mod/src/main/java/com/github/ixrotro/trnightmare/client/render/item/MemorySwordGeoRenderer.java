/*
 * Plain GeckoLib item renderer for MemorySwordItem that adds nothing beyond wiring in
 * MemorySwordGeoModel.
 */
package com.github.ixrotro.trnightmare.client.render.item;

import com.github.ixrotro.trnightmare.gear.MemorySwordItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class MemorySwordGeoRenderer extends GeoItemRenderer<MemorySwordItem> {
    public MemorySwordGeoRenderer() {
        super(new MemorySwordGeoModel());
    }
}
