// Stand-in for Minecraft's Heightmap: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the type predicates; Minecraft's class also stores and updates per-chunk column heights.
 */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()), WORLD_SURFACE(s -> !s.isAir()), OCEAN_FLOOR_WG(BlockState::blocksMotion), OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock));
        private final Predicate<BlockState> isOpaque;
        Types(Predicate<BlockState> p) { isOpaque = p; }
        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
