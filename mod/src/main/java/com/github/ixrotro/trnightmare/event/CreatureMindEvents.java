/*
 * Registers the creature personality registry as a data reload listener, so it is reloaded along
 * with the server's data packs.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.ai.mind.PersonalityRegistry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CreatureMindEvents {
    private CreatureMindEvents() {}

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(PersonalityRegistry.INSTANCE);
    }
}
