// Stand-in for ManasCore's RaceRegistry: the race registry.
package io.github.manasmods.manascore.race.impl;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.api.ManasRace;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegistryBuilder;

public final class RaceRegistry {
    public static final ResourceKey<Registry<ManasRace>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    public static final Registrar<ManasRace> RACES = new Registrar<>(new RegistryBuilder<>(KEY).sync(true).create());

    private RaceRegistry() {}
}
