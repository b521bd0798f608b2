// Stand-in for Minecraft's EntityTypeTest: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);
    Class<? extends B> getBaseClass();
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> cls) {
        return new EntityTypeTest<>() { public T tryCast(B v) { return cls.isInstance(v) ? cls.cast(v) : null; } public Class<? extends B> getBaseClass() { return cls; } };
    }
}
