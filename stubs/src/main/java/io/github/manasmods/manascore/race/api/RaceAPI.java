// Stand-in for ManasCore's RaceAPI: the race registry and each entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.impl.RaceRegistry;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final Map<LivingEntity, RaceStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static { io.github.manasmods.manascore.ManasCoreHooks.init(); }

    private RaceAPI() {}

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return RaceRegistry.KEY; }
    public static Registrar<ManasRace> getRaceRegistry() { return RaceRegistry.RACES; }
    public static RaceStorage getRaceFrom(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, RaceStorage::new); }
}
