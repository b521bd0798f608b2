// Stand-in for Minecraft's AbstractCookingRecipe: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    protected final RecipeType<?> type; protected final CookingBookCategory category; protected final String group;
    protected final Ingredient ingredient; protected final ItemStack result; protected final float experience; protected final int cookingTime;
    public AbstractCookingRecipe(RecipeType<?> type, String group, CookingBookCategory category, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type; this.group = group; this.category = category; this.ingredient = ingredient; this.result = result; this.experience = experience; this.cookingTime = cookingTime;
    }
    public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    public boolean canCraftInDimensions(int w, int h) { return true; }
    public NonNullList<Ingredient> getIngredients() { NonNullList<Ingredient> l = NonNullList.create(); l.add(ingredient); return l; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    public String getGroup() { return group; }
    public RecipeType<?> getType() { return type; }
    public CookingBookCategory category() { return category; }
    public int getCookingTime() { return cookingTime; }
}
