/*
 * Turns a counted shapeless recipe into JEI crafting-grid slots and adds count tooltips. Each
 * ingredient entry becomes one input slot, in entry order, so slot i and entry i describe the same
 * ingredient.
 */
package com.github.ixrotro.trnightmare.client.compat.jei;

import com.github.ixrotro.trnightmare.gear.recipe.CountedShapelessRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Shows a {@link CountedShapelessRecipe}'s per-slot stack size in the JEI crafting view:
 * each input slot shows its stacks at the required count, and slots needing more than one
 * item get a tooltip line stating the count.
 */
public final class CountedCraftingExtension
		implements ICraftingCategoryExtension<CountedShapelessRecipe> {

	@Override
	public void setRecipe(RecipeHolder<CountedShapelessRecipe> holder,
			IRecipeLayoutBuilder builder, ICraftingGridHelper grid, IFocusGroup focuses) {
		CountedShapelessRecipe recipe = holder.value();
		List<List<ItemStack>> slots = new ArrayList<>();
		for (CountedShapelessRecipe.Entry entry : recipe.ingredients()) {
			// Every alternative item is shown at the entry's count, so an entry needing 3 displays
			// each option as a stack of 3.
			slots.add(Arrays.stream(entry.ingredient().getItems())
					.map(stack -> stack.copyWithCount(entry.count()))
					.toList());
		}
		grid.createAndSetOutputs(builder, List.of(recipe.result().copy()));
		List<IRecipeSlotBuilder> placed = grid.createAndSetInputs(builder, slots, 0, 0);
		// Bounded by both list sizes so neither list is read past its end if the grid placed fewer
		// slots than there are entries.
		for (int i = 0; i < placed.size() && i < recipe.ingredients().size(); i++) {
			// The count is copied into a final local so the tooltip lambda can capture it.
			final int count = recipe.ingredients().get(i).count();
			if (count > 1) {
				placed.get(i).addRichTooltipCallback((view, tooltip) -> tooltip.add(
						Component.translatable("jei.trnightmare.counted", count)
								.withStyle(ChatFormatting.GOLD)));
			}
		}
		// Marks the layout as shapeless in JEI.
		builder.setShapeless();
	}
}
