/*
 * Builds the data-generation entries for this mod's biome modifiers. registerKey turns a short
 * name into a key under the trnightmare namespace in NeoForge's biome modifier registry, and
 * bootstrap registers a spawn-cost modifier under one of those keys. That modifier links the
 * jagged, stony and frozen peak biomes to nine angel, fallen and phantom entity types.
 */
package com.github.ixrotro.trnightmare.world.worldgen;

import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.BiomeModifiers;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class NightmareBiomeModifiers {
    public static final ResourceKey<BiomeModifier> ANGEL_SPAWN
            = registerKey("angel_spawn");

    public static final ResourceKey<BiomeModifier> ANGEL_SPAWN_COSTS
            = registerKey("angel_spawn_costs");

    /**
     * Every getOrThrow call throws if its key is missing from the lookup. The three vanilla biomes
     * and all nine entity types must therefore be registered before this runs. The MobSpawnCost
     * arguments are the energy budget (2.0) and the per-mob charge (0.1). Each spawned mob of
     * these types adds charge to the surrounding potential, and a new spawn is refused where the
     * resulting energy would exceed the budget.
     */
    public static void bootstrap(BootstrapContext<BiomeModifier> context) {

        // Spawn costs for all angel, fallen and phantom types in the peak biomes
        context.register(ANGEL_SPAWN_COSTS, new BiomeModifiers.AddSpawnCostsBiomeModifier(
                HolderSet.direct(
                        context.lookup(Registries.BIOME).getOrThrow(Biomes.JAGGED_PEAKS),
                        context.lookup(Registries.BIOME).getOrThrow(Biomes.STONY_PEAKS),
                        context.lookup(Registries.BIOME).getOrThrow(Biomes.FROZEN_PEAKS)
                ),
                HolderSet.direct(
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.LESSER_ANGEL.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.GREATER_ANGEL.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.ARCH_ANGEL.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.LESSER_FALLEN.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.GREATER_FALLEN.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.ARCH_FALLEN.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.LESSER_PHANTOM.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.GREATER_PHANTOM.getKey()),
                        context.lookup(Registries.ENTITY_TYPE).getOrThrow(NightmareEntityTypes.ARCH_PHANTOM.getKey())

                ),
                new MobSpawnSettings.MobSpawnCost(2.0,0.1)
                ));
    }

    /**
     * Resource keys are compared by registry and location. Calling this twice with the same name
     * yields equal keys, so two modifiers built that way would share one id.
     */
    public static ResourceKey<BiomeModifier> registerKey(String name) {
        return ResourceKey.create(NeoForgeRegistries.Keys.BIOME_MODIFIERS, ResourceLocation.fromNamespaceAndPath("trnightmare", name));
    }
}
