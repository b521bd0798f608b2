// Stand-in for Minecraft's ResourceKey: a registry id paired with an entry id.
package net.minecraft.resources;

import net.minecraft.core.Registry;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    /**
     * Keys stay in this map for as long as the program runs, whereas Minecraft keeps its interned
     * keys with weak values.
     */
    private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");
    private final ResourceLocation registryName, location;
    private ResourceKey(ResourceLocation registryName, ResourceLocation location) { this.registryName = registryName; this.location = location; }
    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) { return create(registry.location, id); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation id) { return create(ROOT, id); }
    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registryName; }
    public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.location()); }
    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) { return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty(); }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
    @Override public int compareTo(ResourceKey<?> o) { int c = registryName.compareTo(o.registryName); return c != 0 ? c : location.compareTo(o.location); }
}
