// Stand-in for Minecraft's ShapelessRecipe: its ingredients in any order, one item each, plain state, no game engine.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    final String group; final CraftingBookCategory category; final ItemStack result; final NonNullList<Ingredient> ingredients;
    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group; this.category = category; this.result = result; this.ingredients = ingredients;
    }
    /**
     * Returns null here; the game returns its shapeless recipe serializer.
     */
    public RecipeSerializer<?> getSerializer() { return null; }
    public String getGroup() { return group; }
    public CraftingBookCategory category() { return category; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    public NonNullList<Ingredient> getIngredients() { return ingredients; }
    public boolean canCraftInDimensions(int w, int h) { return w * h >= ingredients.size(); }
    /** The grid's items, as many as the ingredients, each taken by a different ingredient. */
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> items = input.items().stream().filter(s -> !s.isEmpty()).toList();
        return items.size() == ingredients.size() && assign(items, 0, new boolean[items.size()]);
    }
    private boolean assign(List<ItemStack> items, int next, boolean[] used) {
        if (next == ingredients.size()) return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !ingredients.get(next).test(items.get(i))) continue;
            used[i] = true;
            if (assign(items, next + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
}
