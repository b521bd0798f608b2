// Stand-in for Minecraft's Fluids: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid WATER = new FlowingFluid(true, () -> Blocks.WATER, () -> Items.WATER_BUCKET);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(false, () -> Blocks.WATER, () -> Items.WATER_BUCKET);
    public static final FlowingFluid LAVA = new FlowingFluid(true, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid(false, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET);
    static { WATER.link(WATER, FLOWING_WATER); FLOWING_WATER.link(WATER, FLOWING_WATER); LAVA.link(LAVA, FLOWING_LAVA); FLOWING_LAVA.link(LAVA, FLOWING_LAVA); }
}
