// Stand-in for NeoForge's RegistryBuilder: makes a new, empty, writable registry for a key.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryBuilder<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private ResourceLocation defaultKey;
    private boolean sync;
    private int maxId = Integer.MAX_VALUE;

    public RegistryBuilder(ResourceKey<? extends Registry<T>> key) { this.key = key; }
    public RegistryBuilder<T> sync(boolean sync) { this.sync = sync; return this; }
    public RegistryBuilder<T> defaultKey(ResourceLocation key) { this.defaultKey = key; return this; }
    public RegistryBuilder<T> maxId(int maxId) { this.maxId = maxId; return this; }

    /**
     * This stub builds a plain MappedRegistry and ignores sync, defaultKey and maxId, which
     * NeoForge's builder applies to the registry it creates.
     */
    public Registry<T> create() { return new MappedRegistry<>(key); }
}
