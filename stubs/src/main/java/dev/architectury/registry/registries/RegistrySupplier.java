// Stand-in for Architectury's RegistrySupplier: a registered entry (also usable as a Holder), read once registration ran.
package dev.architectury.registry.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistrySupplier<T> implements Supplier<T>, Holder<T> {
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
    @Override public T value() { return value.get(); }
    public Holder<T> getDelegate() { return this; }
    @Override public boolean isBound() { return isPresent(); }
    @SuppressWarnings("unchecked")
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(ResourceKey.create((ResourceKey<? extends Registry<T>>) (ResourceKey<?>) registryKey, id)); }
    public boolean isPresent() { try { return value.get() != null; } catch (RuntimeException e) { return false; } }
    /** As every holder: equal to any holder of the same key. */
    @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.unwrapKey().equals(unwrapKey()); }
    @Override public int hashCode() { return unwrapKey().hashCode(); }
    @Override public String toString() { return "RegistrySupplier[" + registryKey + " / " + id + "]"; }
}
