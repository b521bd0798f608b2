// Stand-in for Minecraft's AbstractFurnaceBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public AbstractFurnaceBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(FACING, LIT); }
    /**
     * Ignores type and casts every ticked entity to a furnace entity, where the game returns null
     * when type is not the furnace's own.
     */
    @Override public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return level.isClientSide() ? null : (l, pos, s, be) -> net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.serverTick(l, pos, s, (net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity) be);
    }
}
