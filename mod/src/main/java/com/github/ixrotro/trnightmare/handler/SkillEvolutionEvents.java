package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

/**
 * NeoForge-bus registrations for the skill-evolution data pipeline.
 */
public final class SkillEvolutionEvents {

    private SkillEvolutionEvents() {}

    /**
     * Register the {@link SkillEvolutionRecipeManager} as a server-data reload listener so
     * data reloads refresh the evolution registry.
     */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // The single shared INSTANCE is added on every reload event, so reloaded data always lands
        // in that one object rather than in a fresh manager.
        event.addListener(SkillEvolutionRecipeManager.INSTANCE);
    }
}
