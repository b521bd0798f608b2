/*
 * Registers item tint handlers for each dragon element's lacrima item and each non-dragon arcane
 * element's tome. Tint layer 0 gets the element color, and every other layer returns opaque white,
 * which leaves it untinted.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;

import net.minecraft.util.FastColor;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

public final class DragonSlayerItemColors {
    private DragonSlayerItemColors() {
    }

    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        for (DragonElement el : DragonElement.values()) {
            // opaque forces full alpha on the color before the handler captures it.
            int rgb = FastColor.ARGB32.opaque(el.color());
            event.register((stack, tintIndex) -> tintIndex == 0 ? rgb : 0xFFFFFFFF,
                    DragonSlayerRegistry.LACRIMAS.get(el).get());
        }
        for (ArcaneSlayerElement el : ArcaneSlayerElement.values()) {
            // The registry makes no tome for the dragon elements; items() skips them the same way.
            if (el.dragon()) continue;
            // ICE_DEVIL gets its own color, and every other non-dragon arcane element shares the
            // second one.
            int rgb = FastColor.ARGB32.opaque(el == ArcaneSlayerElement.ICE_DEVIL ? 0x00A8D8F0 : 0x004A444E);
            event.register((stack, tintIndex) -> tintIndex == 0 ? rgb : 0xFFFFFFFF,
                    ArcaneSlayerRegistry.TOMES.get(el).get());
        }
    }
}
