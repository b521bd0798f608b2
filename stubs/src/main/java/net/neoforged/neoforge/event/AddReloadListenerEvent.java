// Stand-in for NeoForge's AddReloadListenerEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import java.util.List;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    /**
     * Stored with no getter, unlike NeoForge, which offers getServerResources.
     */
    private final net.minecraft.server.ReloadableServerResources serverResources;
    private final net.minecraft.core.RegistryAccess registryAccess;
    public AddReloadListenerEvent(net.minecraft.server.ReloadableServerResources serverResources, net.minecraft.core.RegistryAccess registryAccess) { this.serverResources = serverResources; this.registryAccess = registryAccess; }
    public net.minecraft.core.RegistryAccess getRegistryAccess() { return registryAccess; }
    private final List<net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.ArrayList<>();
    public void addListener(net.minecraft.server.packs.resources.PreparableReloadListener listener) { listeners.add(listener); }
    public List<net.minecraft.server.packs.resources.PreparableReloadListener> getListeners() { return listeners; }
}
