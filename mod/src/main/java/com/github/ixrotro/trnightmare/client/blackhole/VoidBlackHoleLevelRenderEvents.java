/*
 * Subscribes a handler to the game bus's level-render stage events; each call checks whether the
 * current stage is the one after the whole level has been drawn.
 */
package com.github.ixrotro.trnightmare.client.blackhole;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Escucha los eventos de render de nivel del cliente. */
public final class VoidBlackHoleLevelRenderEvents {

    private VoidBlackHoleLevelRenderEvents() {}

    public static void register(IEventBus neoForgeBus) {
        neoForgeBus.addListener(VoidBlackHoleLevelRenderEvents::onRenderLevelStage);
    }

    private static void onRenderLevelStage(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
        }
    }
}
