// Stand-in for Minecraft's MappedRegistry: the registry kept in ordered maps.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import java.util.*;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    private boolean frozen;
    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    /**
     * freeze only sets the flag, and register never reads it; Minecraft's MappedRegistry checks
     * for unbound references when frozen and refuses writes afterwards.
     */
    public Registry<T> freeze() { frozen = true; return this; }
    public void unfreeze() { frozen = false; }
    public boolean isFrozen() { return frozen; }
    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * A key registered twice is rebound here instead of being rejected as in Minecraft: the old
     * value leaves byIndex and the new one is appended, so numeric ids of later entries shift down
     * by one.
     */
    @Override public Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
        Holder.Reference<T> h = byId.get(k.location());
        if (h == null) { h = new Holder.Reference<>(k, value); byId.put(k.location(), h); }
        else { byValue.remove(h.isBound() ? h.value() : null); byIndex.remove(h.isBound() ? h.value() : null); h.bindValue(value); }
        byValue.put(value, h); byIndex.add(value);
        return h;
    }
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, HolderSet.Named::new); }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> h = id == null ? null : byId.get(id); return h == null || !h.isBound() ? null : h.value(); }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public int getId(T value) { return byIndex.indexOf(value); }
    @Override public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id) : null; }
    @Override public int size() { return byId.size(); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() { Set<ResourceKey<T>> s = new LinkedHashSet<>(); byId.values().forEach(h -> s.add(h.key())); return s; }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> s = new LinkedHashSet<>();
        byId.values().forEach(h -> { if (h.isBound()) s.add(Map.entry(h.key(), h.value())); });
        return s;
    }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> h = byValue.get(value); return h != null ? h : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.values().stream(); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public Iterator<T> iterator() { return new ArrayList<>(byIndex).iterator(); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> t) { return Optional.of(getOrCreateTag(t)); }
        };
    }
}
