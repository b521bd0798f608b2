// Stand-in for NeoForge's TagsUpdatedEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    private final net.minecraft.core.RegistryAccess registryAccess;
    private final UpdateCause updateCause;
    public TagsUpdatedEvent(net.minecraft.core.RegistryAccess registryAccess, UpdateCause updateCause) { this.registryAccess = registryAccess; this.updateCause = updateCause; }
    public net.minecraft.core.RegistryAccess getRegistryAccess() { return registryAccess; }
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }
}
