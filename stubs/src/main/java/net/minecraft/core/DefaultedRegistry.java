// Stand-in for Minecraft's DefaultedRegistry: a registry that answers a default value for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();

    /**
     * getId and byId aren't overridden here, so an unknown value gives -1 and an out-of-range id
     * gives null, where Minecraft's defaulted registry answers with the default entry's id and
     * value.
     */
    class Mapped<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
        private final ResourceLocation defaultKey;
        public Mapped(String defaultKey, ResourceKey<? extends Registry<T>> key) { super(key); this.defaultKey = ResourceLocation.parse(defaultKey); }
        @Override public ResourceLocation getDefaultKey() { return defaultKey; }
        @Override public T get(ResourceLocation id) { T v = super.get(id); return v != null ? v : super.get(defaultKey); }
        @Override public java.util.Optional<T> getOptional(ResourceLocation id) { return java.util.Optional.ofNullable(super.get(id)); }
        @Override public java.util.Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.location()); }
        @Override public ResourceLocation getKey(T value) { ResourceLocation k = super.getKey(value); return k != null ? k : defaultKey; }
    }
}
