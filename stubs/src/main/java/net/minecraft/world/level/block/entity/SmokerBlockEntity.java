// Stand-in for Minecraft's SmokerBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state, RecipeType.SMOKING); }
    /** Burns a fuel in half its furnace time. */
    @Override protected int getBurnDuration(net.minecraft.world.item.ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
}
