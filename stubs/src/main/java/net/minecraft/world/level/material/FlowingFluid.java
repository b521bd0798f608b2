// Stand-in for Minecraft's FlowingFluid: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    private final boolean source; private FlowingFluid flowing, still; private final java.util.function.Supplier<Block> block; private final java.util.function.Supplier<Item> bucket;
    public FlowingFluid(boolean source, java.util.function.Supplier<Block> block, java.util.function.Supplier<Item> bucket) { this.source = source; this.block = block; this.bucket = bucket; }
    void link(FlowingFluid still, FlowingFluid flowing) { this.still = still; this.flowing = flowing; }
    public Fluid getFlowing() { return flowing; }
    /**
     * Lava always waits 30 ticks here, while Minecraft uses 10 in ultra-warm dimensions.
     */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return still == Fluids.LAVA ? 30 : 5; }
    public Fluid getSource() { return still; }
    public FluidState getSource(boolean falling) { return new FluidState(still, 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, falling); }
    @Override public FluidState defaultFluidState() { return source ? new FluidState(this, 8, false) : new FluidState(this, 7, false); }
    @Override public boolean isSource(FluidState state) { return source; }
    @Override public int getAmount(FluidState state) { return state.amount(); }
    @Override public boolean isSame(Fluid other) { return other == still || other == flowing; }
    @Override public Item getBucket() { return bucket.get(); }
    /**
     * The falling flag is ignored, so a falling flowing state gets level 1 to 7, where Minecraft
     * adds 8 for falling.
     */
    @Override public BlockState createLegacyBlock(FluidState state) { return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, state.isSource() ? 0 : Math.max(1, 8 - state.amount())); }
}
