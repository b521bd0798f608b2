// Stand-in for Minecraft's Fluid: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This class is concrete, with fixed defaults of no bucket, an air block and zero amount, while
 * Minecraft's Fluid is abstract.
 */
public class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);
    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag); }
    public Item getBucket() { return Items.AIR; }
    public boolean isSource(FluidState state) { return false; }
    public int getAmount(FluidState state) { return 0; }
    public BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
}
