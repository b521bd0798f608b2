// Stand-in for Minecraft's Fluids: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * All fluids are plain FlowingFluid instances rather than separate water and lava subclasses, and
 * each pair is linked to one still and one flowing fluid.
 */
public class Fluids {
    public static final Fluid EMPTY = reg("empty", new Fluid());
    public static final FlowingFluid WATER = reg("water", new FlowingFluid(true, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid FLOWING_WATER = reg("flowing_water", new FlowingFluid(false, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid LAVA = reg("lava", new FlowingFluid(true, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));
    public static final FlowingFluid FLOWING_LAVA = reg("flowing_lava", new FlowingFluid(false, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));
    static { WATER.link(WATER, FLOWING_WATER); FLOWING_WATER.link(WATER, FLOWING_WATER); LAVA.link(LAVA, FLOWING_LAVA); FLOWING_LAVA.link(LAVA, FLOWING_LAVA); }
    private static <T extends Fluid> T reg(String name, T fluid) { return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid); }
}
