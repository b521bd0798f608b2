// Stand-in for Architectury's mod-bus lookup: the host (as NeoForge's loader would) tells it each mod's bus;
// work waiting for a bus runs when it arrives.
package dev.architectury.platform.hooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.neoforged.bus.api.IEventBus;

public final class EventBusesHooks {
    private static final Map<String, IEventBus> BUSES = new HashMap<>();
    private static final Map<String, List<Consumer<IEventBus>>> WAITING = new HashMap<>();

    private EventBusesHooks() {}

    public static synchronized void registerModEventBus(String modId, IEventBus bus) {
        BUSES.put(modId, bus);
        List<Consumer<IEventBus>> waiting = WAITING.remove(modId);
        if (waiting != null) waiting.forEach(c -> c.accept(bus));
    }


    public static synchronized void whenAvailable(String modId, Consumer<IEventBus> action) {
        IEventBus bus = BUSES.get(modId);
        if (bus != null) action.accept(bus);
        else WAITING.computeIfAbsent(modId, k -> new ArrayList<>()).add(action);
    }
}
