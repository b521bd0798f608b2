// Stand-in for Minecraft's RegistrySetBuilder: bootstrap functions for data-driven registries; registerAll hands their
// entries to the game's registries, or to another sink (data generation collects them to write them out).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class RegistrySetBuilder {
    private final List<Consumer<Sink>> entries = new ArrayList<>();
    @FunctionalInterface public interface RegistryBootstrap<T> { void run(BootstrapContext<T> context); }
    /** Where a bootstrap's entries go. */
    public interface Sink { <T> Holder.Reference<T> register(Registry<T> registry, ResourceKey<T> key, T value); }
    private static final Sink GAME = new Sink() {
        @Override public <T> Holder.Reference<T> register(Registry<T> registry, ResourceKey<T> key, T value) { return registry.register(key, value, RegistrationInfo.BUILT_IN); }
    };

    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        entries.add(sink -> {
            Registry<T> registry = BuiltInRegistries.<T>find(key).orElseThrow();
            bootstrap.run(new BootstrapContext<>() {
                @Override public Holder.Reference<T> register(ResourceKey<T> k, T value) { return sink.register(registry, k, value); }
                /** Entries not registered yet come back as unbound references, as during data generation. */
                @Override public <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> r) {
                    HolderGetter<S> l = BuiltInRegistries.<S>find(r).orElseThrow().asLookup();
                    return new HolderGetter<>() {
                        @Override public java.util.Optional<Holder.Reference<S>> get(ResourceKey<S> k) { return java.util.Optional.of(l.get(k).orElseGet(() -> new Holder.Reference<>(k, null))); }
                        @Override public java.util.Optional<HolderSet.Named<S>> get(net.minecraft.tags.TagKey<S> t) { return l.get(t); }
                    };
                }
            });
        });
        return this;
    }
    public void registerAll() { registerAll(GAME); }
    public void registerAll(Sink sink) { entries.forEach(e -> e.accept(sink)); }
}
