/*
 * Hooks the mod's datapack-registry output into data generation: gatherData adds two server-side
 * providers to the generator, and both write only entries in the trnightmare namespace. The first
 * builds damage types from NightmareDamageTypes.bootstrap through a
 * DatapackBuiltinEntriesProvider, wrapped in an anonymous DataProvider that forwards run and
 * supplies its own name. The second is NightmareDataProvider, which carries biome modifiers and
 * entity existence entries. Both take the event's lookup-provider future and build on it when they
 * run.
 */
package com.github.ixrotro.trnightmare.data;

import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class NightmareDataGen {
    private NightmareDataGen() {
    }

    public static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput packOutput = generator.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookupProvider = event.getLookupProvider();

        // Generate TRNightmare's own data-driven damage types.
        event.getGenerator().addProvider(
                event.includeServer(),
                (DataProvider.Factory<DataProvider>) output -> {
                    // The generator tells providers apart by getName(), so this delegate is
                    // wrapped below to give it a name distinct from the other registries provider
                    // added at the end.
                    DatapackBuiltinEntriesProvider delegate =
                        new DatapackBuiltinEntriesProvider(
                                output,
                                event.getLookupProvider(),
                                new RegistrySetBuilder()
                                        .add(Registries.DAMAGE_TYPE, NightmareDamageTypes::bootstrap),
                                Set.of("trnightmare")
                        );
                    return new DataProvider() {
                        @Override
                        public CompletableFuture<?> run(CachedOutput cache) {
                            return delegate.run(cache);
                        }

                        @Override
                        public String getName() {
                            return "Registries: trnightmare damage types";
                        }
                    };
                }
        );

        // Biome modifiers and entity existence entries.
        DatapackBuiltinEntriesProvider registryProvider =
                new NightmareDataProvider(packOutput, lookupProvider);

        // Passing event.includeServer() means this provider runs only when server data is
        // requested.
        generator.addProvider(event.includeServer(), registryProvider);
    }
}
