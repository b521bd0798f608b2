// Stand-in for NeoForge's DatapackBuiltinEntriesProvider: a data provider for registry entries built by a RegistrySetBuilder.
package net.neoforged.neoforge.common.data;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final RegistrySetBuilder builder;
    private final Set<String> modIds;

    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries, RegistrySetBuilder builder, Set<String> modIds) {
        this.output = output; this.registries = registries; this.builder = builder; this.modIds = modIds;
    }


    @Override public CompletableFuture<?> run(CachedOutput cache) { return CompletableFuture.completedFuture(null); }
    @Override public String getName() { return "Registries: " + modIds; }
}
