// Stand-in for Minecraft's RegistryAccess: the set of registries, looked up by registry key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import java.util.Optional;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    @Override default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
    Frozen EMPTY = new Frozen() {
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };

    /** Registries held by the running game: the built-in ones plus those the host adds. */
    interface Frozen extends RegistryAccess {
        @Override default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.find(key); }
    }
}
