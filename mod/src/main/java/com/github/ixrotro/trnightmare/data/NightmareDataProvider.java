/*
 * Generates datapack registry entries in the trnightmare namespace for two registries: NeoForge
 * biome modifiers from NightmareBiomeModifiers.bootstrap and Tensura entity existence from
 * NightmareExistenceHandler.bootstrap.
 */
package com.github.ixrotro.trnightmare.data;

import com.github.ixrotro.trnightmare.world.worldgen.NightmareBiomeModifiers;

import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class NightmareDataProvider extends DatapackBuiltinEntriesProvider {

    /**
     * Shared static builder: each add registers a bootstrap callback that the parent provider runs
     * when it generates, so adding a registry here is enough to include it in the output.
     */
    public static final RegistrySetBuilder BUILDER = new RegistrySetBuilder()
            .add(NeoForgeRegistries.Keys.BIOME_MODIFIERS, NightmareBiomeModifiers::bootstrap)
            .add(TensuraCustomData.ENTITY_EXISTENCE, NightmareExistenceHandler::bootstrap);

    public NightmareDataProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries, BUILDER, Set.of("trnightmare"));
    }

}
