// Stand-in for Tensura's KilnMixingRecipe: mixing two molten materials into an item.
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
import io.github.manasmods.tensura.recipe.input.KilnMeltingRecipeInput;
public class KilnMixingRecipe implements Recipe<KilnMeltingRecipeInput>, Comparable<KilnMixingRecipe> {
    private final ResourceLocation left, right;
    private final int leftAmount, rightAmount;
    private final ItemStack result;

    public KilnMixingRecipe(ResourceLocation left, int leftAmount, ResourceLocation right, int rightAmount, ItemStack result) {
        this.left = left; this.leftAmount = leftAmount; this.right = right; this.rightAmount = rightAmount; this.result = result;
    }

    public int getLeftAmount() { return leftAmount; }
    public int getRightAmount() { return rightAmount; }
    @Override public int compareTo(KilnMixingRecipe other) { int c = left.compareTo(other.left); return c != 0 ? c : right.compareTo(other.right); }

    @Override public boolean matches(KilnMeltingRecipeInput input, Level level) { return input.leftBar().filter(left::equals).isPresent() && input.rightBar().filter(right::equals).isPresent(); }
    @Override public ItemStack assemble(KilnMeltingRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    /**
     * The serializer is null in this stub, unlike Tensura's recipe, which returns its registered
     * one; Minecraft needs a serializer to encode the recipe.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public RecipeType<?> getType() { return TensuraRecipes.KILN_MIXING_TYPE.get(); }
}
