/*
 * Wires up client-side black hole rendering: internal shaders register on the mod bus, then the
 * FOV cache and level-render listener register on the game bus.
 */
package com.github.ixrotro.trnightmare.client.blackhole;

import com.github.ixrotro.trnightmare.client.blackhole.shaders.VoidBlackHoleInternalShaders;

import net.neoforged.bus.api.IEventBus;

/** Wiring de render client-side. */
public final class VoidBlackHoleClient {

    private VoidBlackHoleClient() {}

    public static void init(IEventBus modBus, IEventBus neoForgeBus) {
        VoidBlackHoleInternalShaders.register(modBus);
        VoidBlackHoleCameraInfo.register(neoForgeBus);
        VoidBlackHoleLevelRenderEvents.register(neoForgeBus);
    }
}
