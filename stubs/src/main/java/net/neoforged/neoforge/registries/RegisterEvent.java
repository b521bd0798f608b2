// Stand-in for NeoForge's RegisterEvent: the host fires one per registry; registrations go into that real registry.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey; this.registry = registry;
        // Building the event is what makes this registry's entries reachable to DeferredHolders in
        // this stub. NeoForge's holders do not depend on this event.
        DeferredHolder.addRegistry(registry);
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (!key.equals(registryKey)) return;
        ((Registry<T>) registry).register(ResourceKey.create(key, id), value.get(), RegistrationInfo.BUILT_IN);
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!key.equals(registryKey)) return;
        consumer.accept(new RegisterHelper<>() {
            public void register(ResourceLocation id, T value) { RegisterEvent.this.register(key, id, () -> value); }
        });
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
        default void register(ResourceKey<T> key, T value) { register(key.location(), value); }
    }
}
