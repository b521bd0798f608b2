// Stand-in for NeoForge's RegisterKeyMappingsEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new java.util.ArrayList<>();
    public void register(KeyMapping key) { mappings.add(key); }
}
