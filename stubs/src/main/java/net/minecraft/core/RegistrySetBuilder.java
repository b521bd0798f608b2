// Stand-in for Minecraft's RegistrySetBuilder: bootstrap functions for data-driven registries; registerAll puts their entries in the game's registries.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import java.util.ArrayList;
import java.util.List;

public class RegistrySetBuilder {
    private final List<Runnable> entries = new ArrayList<>();
    @FunctionalInterface public interface RegistryBootstrap<T> { void run(BootstrapContext<T> context); }

    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        entries.add(() -> {
            Registry<T> registry = BuiltInRegistries.<T>find(key).orElseThrow();
            bootstrap.run(new BootstrapContext<>() {
                @Override public Holder.Reference<T> register(ResourceKey<T> k, T value) { return registry.register(k, value, RegistrationInfo.BUILT_IN); }
                @Override public <S> HolderGetter<S> lookup(ResourceKey<? extends Registry<? extends S>> r) { return BuiltInRegistries.<S>find(r).orElseThrow().asLookup(); }
            });
        });
        return this;
    }
    public void registerAll() { entries.forEach(Runnable::run); }
}
