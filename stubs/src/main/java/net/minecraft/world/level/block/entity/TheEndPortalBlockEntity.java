// Stand-in for Minecraft's TheEndPortalBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndPortalBlockEntity extends BlockEntity {
    protected TheEndPortalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    public TheEndPortalBlockEntity(BlockPos pos, BlockState state) { this(null, pos, state); }
    public boolean shouldRenderFace(Direction face) { return face.getAxis() == Direction.Axis.Y; }
}
