// Stand-in for NeoForge's DeferredHolder: names a registry entry; resolves once its DeferredRegister ran, throws before.
package net.neoforged.neoforge.registries;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    /** Makes a registry's entries reachable by holders that no DeferredRegister fills (RegisterEvent adds each registry it fires for). */
    public static void addRegistry(Registry<?> registry) { REGISTRIES.put(registry.key().location(), registry); }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

    void bind(T value) { this.value = value; }

    @SuppressWarnings("unchecked")
    private T resolve() {
        if (value == null) {
            // Only registries that a RegisterEvent has been built for are searched. NeoForge's
            // holders find their registry through the game's registries, so a holder here stays
            // unbound, and get() throws, for a registry that never had a RegisterEvent.
            Registry<R> reg = (Registry<R>) REGISTRIES.get(key.registry());
            if (reg != null) value = (T) reg.get(key);
        }
        return value;
    }

    @Override public T get() {
        if (resolve() == null) throw new NullPointerException("Registry entry not present yet: " + key);
        return value;
    }

    @Override public R value() { return get(); }
    @Override public boolean isBound() { return resolve() != null; }
    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public boolean is(ResourceLocation id) { return id.equals(key.location()); }
    @Override public boolean is(ResourceKey<R> k) { return k.equals(key); }
    @SuppressWarnings("unchecked")
    @Override public Stream<TagKey<R>> tags() {
        Registry<R> reg = (Registry<R>) REGISTRIES.get(key.registry());
        return reg == null ? Stream.empty() : reg.getHolder(key).map(Holder::tags).orElseGet(Stream::empty);
    }
    @Override public boolean is(TagKey<R> tag) { return tags().anyMatch(tag::equals); }
    public Holder<R> getDelegate() { return this; }

    /** Equal to any holder of the same key: another DeferredHolder or the registry's own Holder.Reference. */
    @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.unwrapKey().equals(unwrapKey()); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
