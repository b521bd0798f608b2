// Stand-in for NeoForge's NewRegistryEvent: collects the registries a mod creates so the host can fill them.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class NewRegistryEvent extends Event implements IModBusEvent {
    private final List<Registry<?>> registries = new ArrayList<>();
    public <T> void register(Registry<T> registry) { registries.add(registry); }
    public List<Registry<?>> getRegistries() { return registries; }
}
