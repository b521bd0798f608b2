// Stand-in for Tensura's KilnMixingRecipeCategory: the JEI recipe type of KilnMixingRecipes.
package io.github.manasmods.tensura.compat;

import io.github.manasmods.tensura.recipe.KilnMixingRecipe;
import mezz.jei.api.recipe.RecipeType;

public final class KilnMixingRecipeCategory {
    public static final RecipeType<KilnMixingRecipe> KILN_MIXING_RECIPE_TYPE = RecipeType.create("tensura", "kiln_mixing", KilnMixingRecipe.class);

    private KilnMixingRecipeCategory() {}
}
