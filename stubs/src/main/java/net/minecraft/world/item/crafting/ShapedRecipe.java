// Stand-in for Minecraft's ShapedRecipe: the members this mod calls, plain state, no game engine.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    public final ShapedRecipePattern pattern;
    final ItemStack result; final String group; final CraftingBookCategory category; final boolean showNotification;
    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result, boolean showNotification) {
        this.group = group; this.category = category; this.pattern = pattern; this.result = result; this.showNotification = showNotification;
    }
    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) { this(group, category, pattern, result, true); }
    /**
     * Returns null here; the game returns its shaped recipe serializer.
     */
    public RecipeSerializer<?> getSerializer() { return null; }
    public String getGroup() { return group; }
    public CraftingBookCategory category() { return category; }
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    public NonNullList<Ingredient> getIngredients() { return pattern.ingredients(); }
    public boolean showNotification() { return showNotification; }
    public boolean canCraftInDimensions(int w, int h) { return w >= pattern.width() && h >= pattern.height(); }
    /**
     * No mirrored fit is tried, while the game also accepts an asymmetric pattern flipped left to
     * right.
     */
    public boolean matches(CraftingInput input, Level level) { return pattern.matches(input); }
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    public int getWidth() { return pattern.width(); }
    public int getHeight() { return pattern.height(); }
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Both codecs decode to this empty 0×0 recipe whatever the input.
         */
        public static final MapCodec<ShapedRecipe> CODEC = MapCodec.unit(new ShapedRecipe("", CraftingBookCategory.MISC, new ShapedRecipePattern(0, 0, NonNullList.create()), ItemStack.EMPTY));
        public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.unit(new ShapedRecipe("", CraftingBookCategory.MISC, new ShapedRecipePattern(0, 0, NonNullList.create()), ItemStack.EMPTY));
        public MapCodec<ShapedRecipe> codec() { return CODEC; }
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
