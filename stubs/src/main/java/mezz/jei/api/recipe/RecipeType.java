// Stand-in for JEI's RecipeType: a recipe category's id and recipe class.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/**
 * Equality is by identity here, while JEI's RecipeType compares the uid and the class.
 */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;
    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) { this.uid = uid; this.recipeClass = recipeClass; }
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) { return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass); }
}
