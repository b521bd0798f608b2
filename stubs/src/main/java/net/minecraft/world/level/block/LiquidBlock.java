// Stand-in for Minecraft's LiquidBlock: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public final FlowingFluid fluid;
    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) { super(properties); this.fluid = fluid; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }
    /**
     * Level 3 gives amount 5, but levels 8 to 15 give flowing amount 1 and not falling, where
     * Minecraft gives a falling amount-8 state.
     */
    @Override protected FluidState getFluidState(BlockState state) { int l = state.getValue(LEVEL); return l == 0 ? fluid.getSource(false) : fluid.getFlowing(8 - Math.min(l, 7), false); }
    public FlowingFluid getFluid() { return fluid; }
}
