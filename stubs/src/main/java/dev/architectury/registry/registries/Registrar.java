// Stand-in for Architectury's Registrar: a view (id <-> value) of one Minecraft registry, with direct registration.
package dev.architectury.registry.registries;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registrar<T> implements Iterable<T> {
    private final Registry<T> registry;

    public Registrar(Registry<T> registry) { this.registry = registry; }

    public Registry<T> registry() { return registry; }
    public ResourceKey<? extends Registry<T>> key() { return registry.key(); }

    /** Registers at once: the supplier is called now and the value put in the registry under the id. */
    public <E extends T> RegistrySupplier<E> register(ResourceLocation id, Supplier<E> supplier) {
        E value = supplier.get();
        Registry.register(registry, id, value);
        return new RegistrySupplier<>(registry.key(), id, () -> value);
    }

    public T get(ResourceLocation id) { return id == null ? null : registry.get(id); }
    public ResourceLocation getId(T value) { return value == null ? null : registry.getKey(value); }
    public boolean contains(ResourceLocation id) { return id != null && registry.containsKey(id); }
    public boolean containsValue(T value) { return getId(value) != null; }
    public Set<ResourceLocation> getIds() { return registry.keySet(); }
    public Set<java.util.Map.Entry<ResourceKey<T>, T>> entrySet() { return registry.entrySet(); }
    @Override public Iterator<T> iterator() { return registry.iterator(); }
}
