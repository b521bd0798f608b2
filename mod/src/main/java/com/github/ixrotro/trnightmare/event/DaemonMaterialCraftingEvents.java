/*
 * Stops the anvil from producing any result when its left or right input is bound daemon material.
 * This class has no subscriber annotation, so register() must be called once during setup to
 * attach the listener.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.feature.materialcreation.DaemonMaterialHelper;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * HIGH-priority {@link AnvilUpdateEvent} that cancels the anvil result whenever
 * either input is bound daemon material.
 */
public final class DaemonMaterialCraftingEvents {

    private DaemonMaterialCraftingEvents() {}

    public static void onAnvilHigh(AnvilUpdateEvent event) {
        // The && terms bind before the ||, so each side is an empty-check then a bound-check, and
        // isBound only runs on non-empty stacks.
        if (!event.getLeft().isEmpty() && DaemonMaterialHelper.isBound(event.getLeft())
                || !event.getRight().isEmpty() && DaemonMaterialHelper.isBound(event.getRight())) {
            event.setCanceled(true);
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                DaemonMaterialCraftingEvents::onAnvilHigh);
    }
}
