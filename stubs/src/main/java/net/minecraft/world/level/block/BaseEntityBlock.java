// Stand-in for Minecraft's BaseEntityBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) { super(properties); }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
}
