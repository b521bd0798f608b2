// Stand-in for ManasCore's mod entry: what its constructor does on the mod bus (announce the skill and race registries).
// The host calls init with the mod bus, as NeoForge's loader would construct ManasCore.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.race.impl.RaceRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewRegistryEvent;

public final class ManasCore {
    public static final String MOD_ID = "manascore";

    private ManasCore() {}

    public static void init(IEventBus modBus) {
        ManasCoreHooks.init();
        modBus.addListener(NewRegistryEvent.class, event -> {
            event.register(SkillAPI.getRegistry());
            event.register(RaceRegistry.RACES.registry());
        });
    }
}
