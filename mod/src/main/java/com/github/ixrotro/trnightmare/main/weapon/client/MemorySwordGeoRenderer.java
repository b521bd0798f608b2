/*
 * Binds the Memory Sword item renderer to its own model instance, whose resource paths decide what
 * GeckoLib draws.
 */
package com.github.ixrotro.trnightmare.main.weapon.client;

import com.github.ixrotro.trnightmare.main.weapon.MemorySwordItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib renderer for the Memory Sword.
 */
public class MemorySwordGeoRenderer extends GeoItemRenderer<MemorySwordItem> {
    public MemorySwordGeoRenderer() {
        super(new MemorySwordGeoModel());
    }
}
