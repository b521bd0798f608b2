// Stand-in for NeoForge's RegisterClientReloadListenersEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.ArrayList<>();
    public void registerReloadListener(net.minecraft.server.packs.resources.PreparableReloadListener l) { listeners.add(l); }
    public List<net.minecraft.server.packs.resources.PreparableReloadListener> getListeners() { return listeners; }
}
