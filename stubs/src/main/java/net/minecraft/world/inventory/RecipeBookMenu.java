// Stand-in for Minecraft's RecipeBookMenu: the members this mod calls, plain state, no game engine.
package net.minecraft.world.inventory;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;

public abstract class RecipeBookMenu<I extends RecipeInput, R extends Recipe<I>> extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> type, int id) { super(type, id); }
    public abstract void clearCraftingContent();
    public abstract boolean recipeMatches(RecipeHolder<R> recipe);
    public abstract int getResultSlotIndex();
    public abstract int getGridWidth();
    public abstract int getGridHeight();
    public abstract int getSize();
    public abstract RecipeBookType getRecipeBookType();
    public abstract boolean shouldMoveToInventory(int slot);
}
