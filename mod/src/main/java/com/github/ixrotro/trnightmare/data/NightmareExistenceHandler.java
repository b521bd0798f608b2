package com.github.ixrotro.trnightmare.data;

import net.minecraft.data.worldgen.BootstrapContext;

/**
 * Data generation of the mod's entity existence entries for Tensura's ENTITY_EXISTENCE registry.
 * No file names an entry for it yet, so the bootstrap registers none and the provider writes none.
 */
public final class NightmareExistenceHandler {

    private NightmareExistenceHandler() {
    }

    public static <T> void bootstrap(BootstrapContext<T> context) {
    }
}
