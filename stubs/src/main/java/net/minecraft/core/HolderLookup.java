// Stand-in for Minecraft's HolderLookup: registry lookups handed to save/load code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
        }
        /**
         * Returns ops unchanged, where Minecraft wraps them in RegistryOps bound to this provider
         * so codecs can resolve registry entries.
         */
        default <V> com.mojang.serialization.DynamicOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) { return ops; }
        default <T> Optional<Holder.Reference<T>> holder(ResourceKey<T> key) {
            @SuppressWarnings("unchecked") ResourceKey<? extends Registry<? extends T>> reg = (ResourceKey) ResourceKey.createRegistryKey(key.registry());
            return this.<T>lookup(reg).flatMap(l -> l.get(key));
        }
    }
}
