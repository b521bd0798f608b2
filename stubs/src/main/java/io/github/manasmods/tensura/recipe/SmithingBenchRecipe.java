// Stand-in for Tensura's SmithingBenchRecipe: a shaped recipe of the smithing bench.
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
import net.minecraft.world.item.crafting.CraftingInput;
public class SmithingBenchRecipe implements Recipe<CraftingInput> {
    private final java.util.List<Ingredient> ingredients;
    private final java.util.List<net.minecraft.world.item.Item> requiredSchematics;
    private final ItemStack result;

    public SmithingBenchRecipe(java.util.List<Ingredient> ingredients, java.util.List<net.minecraft.world.item.Item> requiredSchematics, ItemStack result) {
        this.ingredients = ingredients; this.requiredSchematics = requiredSchematics; this.result = result;
    }

    public java.util.List<net.minecraft.world.item.Item> getRequiredSchematics() { return requiredSchematics; }

    @Override public boolean matches(CraftingInput input, Level level) { for (int i = 0; i < ingredients.size(); i++) if (!ingredients.get(i).test(input.getItem(i))) return false; return true; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    /**
     * This stub gives no serializer, unlike Tensura's recipe, whose registered serializer
     * Minecraft needs to encode and sync it.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public RecipeType<?> getType() { return TensuraRecipes.SMITHING_BENCH_TYPE.get(); }
}
