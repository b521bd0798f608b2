// Stand-in for Minecraft's DataProvider: generates data files.
package net.minecraft.data;

import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    CompletableFuture<?> run(CachedOutput output);
    String getName();
    @FunctionalInterface
    interface Factory<T extends DataProvider> { T create(PackOutput output); }
}
