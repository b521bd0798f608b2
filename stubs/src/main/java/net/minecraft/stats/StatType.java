// Stand-in for Minecraft's StatType: a family of statistics keyed by registry entries.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class StatType<T> implements Iterable<Stat<T>> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();
    private final Component displayName;
    public StatType(Registry<T> registry, Component displayName) { this.registry = registry; this.displayName = displayName; }
    public Registry<T> getRegistry() { return registry; }
    public boolean contains(T value) { return map.containsKey(value); }
    /**
     * Stats made here carry no formatter, unlike Minecraft's get, which gives each new Stat
     * StatFormatter.DEFAULT.
     */
    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    public Component getDisplayName() { return displayName; }
    @Override public Iterator<Stat<T>> iterator() { return map.values().iterator(); }
}
