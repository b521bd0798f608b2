// Stand-in for Minecraft's EntityDataSerializer: the kind of value a synced entity field holds.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T copy(T value);
    default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
    static <T> EntityDataSerializer<T> forValueType(UnaryOperator<T> copier) { return copier::apply; }
    static <T> EntityDataSerializer<T> simple() { return v -> v; }
}
