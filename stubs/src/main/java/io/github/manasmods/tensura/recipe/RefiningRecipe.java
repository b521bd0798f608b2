// Stand-in for Tensura's RefiningRecipe: refining an ingredient into a result.
package io.github.manasmods.tensura.recipe;

import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import io.github.manasmods.tensura.recipe.input.RefiningRecipeInput;
public class RefiningRecipe implements Recipe<RefiningRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;

    public RefiningRecipe(Ingredient input, ItemStack result) { this.input = input; this.result = result; }

    /** Takes one matching item out of the container; returns whether one was found. */
    public boolean takeItemsFrom(net.minecraft.world.Container container) {
        for (int i = 0; i < container.getContainerSize(); i++)
            if (input.test(container.getItem(i))) { container.removeItem(i, 1); return true; }
        return false;
    }

    @Override public boolean matches(RefiningRecipeInput input, Level level) { for (int i = 0; i < input.size(); i++) if (this.input.test(input.getItem(i))) return true; return false; }
    @Override public ItemStack assemble(RefiningRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    /**
     * Null here, unlike Tensura's, which returns the refining serializer that Minecraft needs to
     * encode and sync the recipe.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public RecipeType<?> getType() { return TensuraRecipes.REFINING_TYPE.get(); }
}
