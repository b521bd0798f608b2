package com.github.ixrotro.trnightmare.feature.golemancy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Construct build patterns: a head above a center block, two arm blocks beside the center and a
 * leg block below it, with open space on both sides of the leg. The center block picks the
 * {@link GolemType} and its {@code variant}; the other blocks must fit that type.
 */
public final class GolemPatterns {

    private GolemPatterns() {}

    /** A resolved pattern: which type/variant, on which axis, and its block positions. */
    public record Match(GolemType type, int variant, Direction.Axis axis,
                        BlockPos center, BlockPos head, List<BlockPos> body) {

        /** The block below the center. */
        public BlockPos feet() {
            return center.below();
        }

        /** All five pattern blocks (head + center + both arms + leg). */
        public List<BlockPos> all() {
            // Relies on body holding exactly center, left, right and foot in that order.
            return List.of(head, body.get(0), body.get(1), body.get(2), body.get(3));
        }
    }

    /**
     * Find a pattern containing {@code hit}. Tries the hit as the center, the head, the leg or
     * either arm, on both horizontal axes.
     */
    @Nullable
    public static Match find(Level level, BlockPos hit) {
        // X is tried before Z, so if both axes form a pattern the X match wins.
        for (Direction.Axis axis : new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Z }) {
            // Only the positive side is needed, because matchAt checks both arms and the pattern
            // is symmetric.
            Direction dir = Direction.get(Direction.AxisDirection.POSITIVE, axis);
            // Offsets from the center to each pattern block; each attempt re-validates the whole pattern.
            BlockPos[] anchors = { BlockPos.ZERO, BlockPos.ZERO.above(), BlockPos.ZERO.below(),
                    BlockPos.ZERO.relative(dir), BlockPos.ZERO.relative(dir.getOpposite()) };
            for (BlockPos delta : anchors) {
                // Subtracting the offset turns the hit into a candidate center, for example a hit
                // on the head tests the block below it as the center.
                Match match = matchAt(level, hit.subtract(delta), dir);
                if (match != null) return match;
            }
        }
        return null;
    }

    /** Check the pattern at {@code center}, with the arms along {@code side}'s axis. */
    @Nullable
    private static Match matchAt(Level level, BlockPos center, Direction side) {
        BlockPos head = center.above();
        BlockPos left = center.relative(side);
        BlockPos right = center.relative(side.getOpposite());
        BlockPos foot = center.below();

        // Both sides of the leg block must be open.
        if (!open(level, foot.relative(side)) || !open(level, foot.relative(side.getOpposite()))) return null;

        // The center block picks the type; the rest of the pattern must fit that type.
        BlockState centerState = level.getBlockState(center);
        // Types are tried in enum order. The first type whose whole pattern fits wins; a type
        // whose center matches but whose other blocks don't lets the next type be tried.
        for (GolemType type : GolemType.values()) {
            int variant = type.variantOf(centerState);
            // A negative variant means the center block doesn't belong to this type.
            if (variant < 0) continue;
            if (type.isBody(level.getBlockState(left))
                    && type.isBody(level.getBlockState(right))
                    && type.isBody(level.getBlockState(foot))
                    && type.isHead(level.getBlockState(head))) {
                // Immutable copies are stored, so the match does not share positions that might
                // later change.
                return new Match(type, variant, side.getAxis(), center.immutable(), head.immutable(),
                        List.of(center.immutable(), left.immutable(), right.immutable(), foot.immutable()));
            }
        }
        return null;
    }

    /** Open space: air, a replaceable block, or a block without collision. */
    private static boolean open(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any one of these is enough, so a block without collision counts as open even when it
        // can't be replaced.
        return state.isAir() || state.canBeReplaced() || state.getCollisionShape(level, pos).isEmpty();
    }
}
