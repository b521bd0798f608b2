// Stand-in for ManasCore's mod entry: what its constructor does on the mod bus (its attributes, and announce the skill and race registries).
// The host calls init with the mod bus, as NeoForge's loader would construct ManasCore.
package io.github.manasmods.manascore;

import dev.architectury.platform.hooks.EventBusesHooks;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewRegistryEvent;

public final class ManasCore {
    public static final String MOD_ID = "manascore";

    private ManasCore() {}

    public static void init(IEventBus modBus) {
        ManasCoreHooks.init();
        EventBusesHooks.registerModEventBus(MOD_ID, modBus);
        ManasCoreAttributes.REGISTRY.register();
        modBus.addListener(NewRegistryEvent.class, event -> {
            event.register(SkillAPI.getRegistry());
            event.register(RaceRegistry.RACES.registry());
        });
    }
}
