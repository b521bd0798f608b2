// Stand-in for Architectury's RegistrySupplier: a registered entry, read from its registry once registration ran.
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistrySupplier<T> implements Supplier<T> {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ResourceLocation id;
    private final Supplier<? extends T> value;

    public RegistrySupplier(ResourceKey<? extends Registry<?>> registryKey, ResourceLocation id, Supplier<? extends T> value) {
        this.registryKey = registryKey;
        this.id = id;
        this.value = value;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    public ResourceLocation getId() { return id; }
    @Override public T get() { return value.get(); }
    public boolean isPresent() { try { return value.get() != null; } catch (RuntimeException e) { return false; } }
    @Override public String toString() { return "RegistrySupplier[" + registryKey + " / " + id + "]"; }
}
