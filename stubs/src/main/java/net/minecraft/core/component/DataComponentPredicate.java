// Stand-in for Minecraft's DataComponentPredicate: requires an item to carry given component values.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Objects;

public final class DataComponentPredicate {
    public static final DataComponentPredicate EMPTY = new DataComponentPredicate(DataComponentMap.EMPTY);
    private final DataComponentMap expected;
    private DataComponentPredicate(DataComponentMap expected) { this.expected = expected; }
    public static DataComponentPredicate allOf(DataComponentMap map) { return new DataComponentPredicate(map); }
    public boolean test(DataComponentMap actual) {
        for (Map.Entry<DataComponentType<?>, Object> e : expected) if (!Objects.equals(actual.get(e.getKey()), e.getValue())) return false;
        return true;
    }
}
