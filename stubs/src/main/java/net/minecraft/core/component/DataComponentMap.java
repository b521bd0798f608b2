// Stand-in for Minecraft's DataComponentMap: item data values by component type.
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Iterates plain map entries here, while Minecraft's map iterates TypedDataComponent values.
 */
public interface DataComponentMap extends Iterable<Map.Entry<DataComponentType<?>, Object>> {
    DataComponentMap EMPTY = new Simple(Map.of());
    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();
    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default <T> T getOrDefault(DataComponentType<? extends T> type, T def) { T v = get(type); return v != null ? v : def; }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return size() == 0; }
    static Builder builder() { return new Builder(); }

    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked") @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return map.keySet(); }
        @Override public java.util.Iterator<Map.Entry<DataComponentType<?>, Object>> iterator() { return map.entrySet().iterator(); }
    }
    class Builder {
        private final Map<DataComponentType<?>, Object> map = new HashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) { if (value == null) map.remove(type); else map.put(type, value); return this; }
        public Builder addAll(DataComponentMap other) { for (Map.Entry<DataComponentType<?>, Object> e : other) map.put(e.getKey(), e.getValue()); return this; }
        public DataComponentMap build() { return new Simple(new HashMap<>(map)); }
    }
}
