/*
 * Keeps the latest field of view from the client's FOV events in a static field, so render code
 * can read it later through getFov.
 */
package com.github.ixrotro.trnightmare.client.blackhole;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Cachea el FOV calculado en cada evento de viewport. */
public final class VoidBlackHoleCameraInfo {

    /**
     * Returned until the first FOV event arrives, then overwritten on every event.
     */
    private static float cachedFov = 70.0f;

    private VoidBlackHoleCameraInfo() {}

    public static void register(IEventBus neoForgeBus) {
        neoForgeBus.addListener(VoidBlackHoleCameraInfo::onComputeFov);
    }

    private static void onComputeFov(ViewportEvent.ComputeFov e) {
        cachedFov = (float) e.getFOV();
    }

    public static float getFov() {
        return cachedFov;
    }
}
