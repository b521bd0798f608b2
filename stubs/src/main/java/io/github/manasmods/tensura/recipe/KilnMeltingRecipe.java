// Stand-in for Tensura's KilnMeltingRecipe: melting an item into a molten material.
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
public class KilnMeltingRecipe implements Recipe<KilnMeltingRecipeInput> {
    public static final ResourceLocation EMPTY = ResourceLocation.fromNamespaceAndPath("tensura", "empty");
    private final Ingredient input;
    private final ResourceLocation moltenType, secondaryType;
    private final int moltenAmount, secondaryAmount, smeltTick;
    private final ItemStack result = ItemStack.EMPTY;

    public KilnMeltingRecipe(Ingredient input, ResourceLocation moltenType, int moltenAmount, ResourceLocation secondaryType, int secondaryAmount, int smeltTick) {
        this.input = input; this.moltenType = moltenType; this.moltenAmount = moltenAmount;
        this.secondaryType = secondaryType; this.secondaryAmount = secondaryAmount; this.smeltTick = smeltTick;
    }

    public ResourceLocation getMoltenType() { return moltenType; }
    public int getMoltenAmount() { return moltenAmount; }
    public ResourceLocation getSecondaryType() { return secondaryType; }
    public int getSecondaryAmount() { return secondaryAmount; }
    public int getSmeltTick() { return smeltTick; }

    @Override public boolean matches(KilnMeltingRecipeInput in, Level level) { return input.test(in.input()); }
    @Override public ItemStack assemble(KilnMeltingRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    /**
     * This stub returns null as its serializer, while Minecraft encodes every recipe through its
     * serializer when syncing recipes to clients, and Tensura's class returns its registered
     * serializer.
     */
    @Override public RecipeSerializer<?> getSerializer() { return null; }
    @Override public RecipeType<?> getType() { return TensuraRecipes.KILN_MELTING_TYPE.get(); }
}
