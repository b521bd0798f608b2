// Stand-in for Minecraft's AbstractFurnaceBlockEntity: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Slots: 0 input, 1 fuel, 2 result. Lit, it burns one fuel item per its burn time and cooks the input by its recipe's time. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected int litTime, cookingProgress, cookingTotalTime;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) { super(type, pos, state); this.recipeType = recipeType; }
    public int getContainerSize() { return items.size(); }
    protected NonNullList<ItemStack> getItems() { return items; }
    protected void setItems(NonNullList<ItemStack> l) { items = l; }
    /**
     * Blast furnaces and smokers get this furnace name too, unlike Minecraft, where each has its
     * own.
     */
    protected Component getDefaultName() { return Component.translatable("container.furnace"); }
    /**
     * Returns null, whereas Minecraft's furnaces open a furnace menu.
     */
    protected AbstractContainerMenu createMenu(int id, Inventory inv) { return null; }
    private boolean isLit() { return litTime > 0; }
    protected int getBurnDuration(ItemStack fuel) { return fuel.getBurnTime(recipeType); }

    /**
     * Records no used recipe or experience for a finished item, which Minecraft's tick does.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity f) {
        boolean wasLit = f.isLit();
        if (f.isLit()) f.litTime--;
        ItemStack input = f.items.get(0), fuel = f.items.get(1), out = f.items.get(2);
        if (f.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            AbstractCookingRecipe recipe = input.isEmpty() ? null
                : level.getRecipeManager().getRecipeFor(f.recipeType, new SingleRecipeInput(input), level).map(RecipeHolder::value).orElse(null);
            ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
            boolean fits = !result.isEmpty() && (out.isEmpty() || ItemStack.isSameItemSameComponents(out, result)
                && out.getCount() + result.getCount() <= Math.min(f.getMaxStackSize(), out.getMaxStackSize()));
            if (!f.isLit() && fits) {
                f.litTime = f.getBurnDuration(fuel);
                if (f.isLit()) {
                    ItemStack rest = fuel.getCraftingRemainingItem();
                    fuel.shrink(1);
                    if (fuel.isEmpty()) f.items.set(1, rest);
                }
            }
            if (f.isLit() && fits) {
                f.cookingTotalTime = recipe.getCookingTime();
                if (++f.cookingProgress >= f.cookingTotalTime) {
                    f.cookingProgress = 0;
                    input.shrink(1);
                    if (out.isEmpty()) f.items.set(2, result);
                    else out.grow(result.getCount());
                }
            } else f.cookingProgress = 0;
        } else f.cookingProgress = Math.max(0, f.cookingProgress - 2);
        if (wasLit != f.isLit()) level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, f.isLit()), 3);
    }
}
