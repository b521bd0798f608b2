// Stand-in for Tensura's KilnMeltingRecipeCategory: the JEI recipe type of KilnMeltingRecipes.
package io.github.manasmods.tensura.compat;

import io.github.manasmods.tensura.recipe.KilnMeltingRecipe;
import mezz.jei.api.recipe.RecipeType;

public final class KilnMeltingRecipeCategory {
    public static final RecipeType<KilnMeltingRecipe> KILN_MELTING_RECIPE_TYPE = RecipeType.create("tensura", "kiln_melting", KilnMeltingRecipe.class);

    private KilnMeltingRecipeCategory() {}
}
