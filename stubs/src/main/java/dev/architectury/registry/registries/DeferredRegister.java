// Stand-in for Architectury's DeferredRegister: hands its entries on to a NeoForge DeferredRegister attached to the mod's bus.
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import dev.architectury.platform.hooks.EventBusesHooks;
import net.neoforged.neoforge.registries.DeferredHolder;

public class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> key;
    private final net.neoforged.neoforge.registries.DeferredRegister<T> neo;

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> key) {
        this.modId = modId;
        this.key = key;
        this.neo = net.neoforged.neoforge.registries.DeferredRegister.create(key, modId);
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> key) { return new DeferredRegister<>(modId, key); }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        DeferredHolder<T, R> holder = neo.register(name, supplier);
        return new RegistrySupplier<>(key, ResourceLocation.fromNamespaceAndPath(modId, name), holder::get);
    }

    /** Attaches the entries to the mod's event bus (now, or once the host has named it). */
    public void register() { EventBusesHooks.whenAvailable(modId, neo::register); }
}
