// Stand-in for NeoForge's PistonEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType pistonMoveType;
    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType type) { super(level, pos, level.getBlockState(pos)); this.direction = direction; this.pistonMoveType = type; }
    public Direction getDirection() { return direction; }
    public net.minecraft.world.level.block.piston.PistonStructureResolver getStructureHelper() {
    return getLevel() instanceof Level l ? new net.minecraft.world.level.block.piston.PistonStructureResolver(l, getPos(), direction, pistonMoveType == PistonMoveType.EXTEND) : null;
    }
    public enum PistonMoveType { EXTEND, RETRACT }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType type) { super(level, pos, direction, type); }
    }

    public static class Post extends PistonEvent {
        public Post(Level level, BlockPos pos, Direction direction, PistonMoveType type) { super(level, pos, direction, type); }
    }
}
