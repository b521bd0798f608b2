// Stand-in for ManasCore's StorageEvents: storages register here; each holder gets every storage whose filter accepts it.
package io.github.manasmods.manascore.storage.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Collects storage registrations through an Architectury loop event that fireEntityRegistration
 * fires at most once into the shared entity registry, and keeps each holder's built storages in a
 * synchronized weakly keyed map, so an entry goes away once its holder is no longer referenced.
 */
public interface StorageEvents {
    Event<RegisterStorage<Entity>> REGISTER_ENTITY_STORAGE = EventFactory.createLoop();

    @FunctionalInterface
    interface RegisterStorage<H> { void register(StorageRegistry<H> registry); }

    /** The registered storages for one holder kind; filled when REGISTER_ENTITY_STORAGE fires. */
    final class StorageRegistry<H> {
        public record Entry<H, T extends Storage>(StorageKey<T> key, Predicate<H> filter, Function<StorageHolder, T> factory) {}

        public static final StorageRegistry<Entity> ENTITY = new StorageRegistry<>();
        private static final Map<StorageHolder, Map<ResourceLocation, Storage>> HOLDERS = Collections.synchronizedMap(new WeakHashMap<>());
        private final Map<ResourceLocation, Entry<H, ?>> entries = new LinkedHashMap<>();
        private boolean fired;

        public <T extends Storage> StorageKey<T> register(ResourceLocation id, Class<T> type, Predicate<H> filter, Function<StorageHolder, T> factory) {
            StorageKey<T> key = new StorageKey<>(id, type);
            entries.put(id, new Entry<>(key, filter, factory));
            return key;
        }

        public Entry<H, ?> get(ResourceLocation id) { return entries.get(id); }
        public Map<ResourceLocation, Entry<H, ?>> entries() { return entries; }

        /** The storages attached to one holder. */
        public static Map<ResourceLocation, Storage> storagesOf(StorageHolder holder) { return HOLDERS.computeIfAbsent(holder, h -> new LinkedHashMap<>()); }

        /** Fires REGISTER_ENTITY_STORAGE once (the host's server start does this). */
        public static synchronized void fireEntityRegistration() {
            if (ENTITY.fired) return;
            ENTITY.fired = true;
            REGISTER_ENTITY_STORAGE.invoker().register(ENTITY);
        }
    }
}
