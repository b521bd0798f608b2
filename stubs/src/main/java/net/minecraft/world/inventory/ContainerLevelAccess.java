// Stand-in for Minecraft's ContainerLevelAccess: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() { public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f) { return Optional.empty(); } };
    static ContainerLevelAccess create(Level level, BlockPos pos) { return new ContainerLevelAccess() { public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f) { return Optional.ofNullable(f.apply(level, pos)); } }; }
    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> f);
    default <T> T evaluate(BiFunction<Level, BlockPos, T> f, T def) { return evaluate(f).orElse(def); }
    default void execute(BiConsumer<Level, BlockPos> f) { evaluate((l, p) -> { f.accept(l, p); return Optional.empty(); }); }
}
