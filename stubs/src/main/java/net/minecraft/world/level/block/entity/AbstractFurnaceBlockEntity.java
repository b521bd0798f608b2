// Stand-in for Minecraft's AbstractFurnaceBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected int litTime, litDuration, cookingProgress, cookingTotalTime;
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<?> recipeType) { super(type, pos, state); }
    public int getContainerSize() { return items.size(); }
    protected NonNullList<ItemStack> getItems() { return items; }
    protected void setItems(NonNullList<ItemStack> l) { items = l; }
    protected Component getDefaultName() { return Component.translatable("container.furnace"); }
    protected AbstractContainerMenu createMenu(int id, Inventory inv) { return null; }
}
