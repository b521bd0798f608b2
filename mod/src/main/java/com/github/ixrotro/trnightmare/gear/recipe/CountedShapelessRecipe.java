package com.github.ixrotro.trnightmare.gear.recipe;

import com.github.ixrotro.trnightmare.registry.TrnRecipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A shapeless recipe where every ingredient takes a minimum item {@code count}.
 *
 * <p>The layout does not matter; each ingredient carries how many items it wants,
 * which may be spread over several slots.
 */
public record CountedShapelessRecipe(
        String group,
        List<Entry> ingredients,
        ItemStack result) implements CraftingRecipe {

    /** One grouped ingredient: a matcher and the minimum number of items to give. */
    public record Entry(Ingredient ingredient, int count) {
        /**
         * Count is optional and defaults to 1. It must lie in 1..576, where 9 * 64 is a full 3x3
         * grid of 64-item stacks.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(Entry::ingredient),
                ExtraCodecs.intRange(1, 9 * 64).optionalFieldOf("count", 1).forGetter(Entry::count)
        ).apply(i, Entry::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        Ingredient.CONTENTS_STREAM_CODEC, Entry::ingredient,
                        ByteBufCodecs.VAR_INT, Entry::count,
                        Entry::new);
    }

    /**
     * Group defaults to the empty string. The recipe takes 1 to 9 ingredient entries, one per
     * possible grid slot.
     */
    public static final MapCodec<CountedShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(CountedShapelessRecipe::group),
            Entry.CODEC.listOf(1, 9).fieldOf("ingredients").forGetter(CountedShapelessRecipe::ingredients),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(CountedShapelessRecipe::result)
    ).apply(i, CountedShapelessRecipe::new));

    /**
     * Fields are written and read in this order, so both sides must list them identically.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CountedShapelessRecipe> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, CountedShapelessRecipe::group,
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), CountedShapelessRecipe::ingredients,
                    ItemStack.STREAM_CODEC, CountedShapelessRecipe::result,
                    CountedShapelessRecipe::new);

    /// Layout-independent: the crafting grid holds at least each ingredient's count
    /// and nothing else. Accumulates matched stacks per ingredient across the grid,
    /// so two slots holding "two obsidian each" satisfy a count of four.
    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Both arrays are indexed like ingredients: the item total and the number of occupied
        // slots per ingredient.
        int[] totals = new int[ingredients.size()];
        int[] slots = new int[ingredients.size()];
        for (int s = 0; s < input.size(); s++) {
            ItemStack stack = input.getItem(s);
            if (stack.isEmpty()) continue;
            // A stack that matches several ingredients counts only toward the first one in list
            // order.
            int match = indexOf(stack);
            if (match < 0) return false; // an item that belongs to no ingredient
            totals[match] += stack.getCount();
            slots[match]++;
        }
        for (int i = 0; i < totals.length; i++) {
            int need = ingredients.get(i).count();
            if (totals[i] < need) return false; // short of the minimum
            // Every matching slot gives up at least one item, so more slots than the count would
            // consume more than asked. For a count of 4, four single items pass but five fail.
            if (slots[i] > need) return false;  // spread over more slots than the count
        }
        return true;
    }

    /**
     * Returns the index of the first ingredient that accepts the stack, or -1 if none does.
     */
    private int indexOf(ItemStack stack) {
        for (int i = 0; i < ingredients.size(); i++) {
            if (ingredients.get(i).ingredient().test(stack)) return i;
        }
        return -1;
    }

    /**
     * Default consumption only takes one of each ingredient per slot. This recipe
     * can want more, so the remaining required items are taken out of the grid here,
     * leaving one item in each matching slot.
     */
    public void consumeExtra(Container grid) {
        for (int i = 0; i < ingredients.size(); i++) {
            Entry entry = ingredients.get(i);
            int present = 0;
            for (int s = 0; s < grid.getContainerSize(); s++) {
                ItemStack stack = grid.getItem(s);
                // This counts slots, not items, because default consumption takes exactly one item
                // from each of them.
                if (!stack.isEmpty() && indexOf(stack) == i) present += 1;
            }
            // Items still owed after the per-slot removal. Two slots of 2 toward a count of 4 give
            // present 2 and excess 2.
            int excess = entry.count() - present;
            for (int s = 0; s < grid.getContainerSize() && excess > 0; s++) {
                ItemStack stack = grid.getItem(s);
                if (stack.isEmpty() || indexOf(stack) != i) continue;
                // The last item in each slot is left for default consumption to remove, so from
                // two stacks of 2 this takes 1 each.
                int take = Math.min(excess, stack.getCount() - 1); // leave this slot one item
                // Slots down to a single item have nothing extra to give.
                if (take <= 0) continue;
                stack.shrink(take);
                excess -= take;
            }
        }
        grid.setChanged();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        // Each craft gets its own copy, so the stored result is never handed out to be changed.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Every ingredient needs at least one slot of its own.
        return width * height >= ingredients.size();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> out = NonNullList.create();
        // Counts are dropped here, leaving one ingredient per entry.
        for (Entry entry : ingredients) out.add(entry.ingredient());
        return out;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.EQUIPMENT;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return TrnRecipes.COUNTED_SHAPELESS.get();
    }
}
