package com.github.ixrotro.trnightmare.client.compat.jei;

import com.github.ixrotro.trnightmare.registry.entity.DemonEntityRegistration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;

/**
 * Summon rituals: what a ritual summons and what it costs, as documentation. The layout is
 * the boss name on top, input slots for the offerings, a catalyst slot for the site block
 * (if any), the spawn egg as output, and the notes as wrapped text below.
 */
public final class RitualCategory implements IRecipeCategory<RitualCategory.Recipe> {

	/**
	 * This same TYPE is what the plugin uses to add ritual recipes and catalysts.
	 */
	public static final RecipeType<Recipe> TYPE =
			RecipeType.create("trnightmare", "ritual", Recipe.class);

	/**
	 * The egg slot at x=141 is 18 pixels wide and ends at 159, inside WIDTH.
	 */
	private static final int WIDTH = 160;
	private static final int HEIGHT = 84;

	private final IDrawable icon;

	/** One summon ritual, as the config says it. */
	public record Recipe(Component boss, List<ItemStack> offerings, List<ItemStack> site,
						 ItemStack egg, List<Component> notes) {}

	public RitualCategory(IGuiHelper gui) {
		this.icon = gui.createDrawableItemLike(DemonEntityRegistration.DEMON_HEART.get());
	}

	@Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
	@Override public Component getTitle() { return Component.translatable("jei.trnightmare.ritual"); }
	@Override public int getWidth() { return WIDTH; }
	@Override public int getHeight() { return HEIGHT; }
	@Override public IDrawable getIcon() { return icon; }

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
		// Offerings in a row, left to right.
		int x = 1;
		for (ItemStack offering : recipe.offerings()) {
			builder.addInputSlot(x, 12).setStandardSlotBackground().addItemStack(offering);
			// Slots sit 20 pixels apart. With two offerings the site goes at x=45. With four it
			// goes at 85, the last spot that ends before the arrow at 116.
			x += 20;
		}
		// The site block, cycling through its alternatives.
		if (!recipe.site().isEmpty()) {
			// The extra 4 pixels separate the site from the offerings. An empty site list adds no
			// slot.
			builder.addSlot(RecipeIngredientRole.CATALYST, x + 4, 12).setStandardSlotBackground()
					.addItemStacks(recipe.site());
		}
		// And the answer.
		builder.addOutputSlot(141, 12).setOutputSlotBackground().addItemStack(recipe.egg());
	}

	@Override
	public void createRecipeExtras(IRecipeExtrasBuilder builder, Recipe recipe, IFocusGroup focuses) {
		// The boss name fills the top 10 pixels, above the slot row at y=12.
		builder.addText(recipe.boss(), 0, 0, WIDTH, 10).setColor(0xFF5A2A6E);
		builder.addRecipeArrow(116, 12);

		// Cost + how, as wrapped paragraphs — the notes are prose, not ingredients.
		List<FormattedText> lines = new ArrayList<>(recipe.notes());
		// The notes start at y=33, below the 18-pixel slots that end at 30. They get the remaining
		// 51 pixels of height.
		builder.addText(lines, 0, 33, WIDTH, HEIGHT - 33).setColor(0xFF404040);
	}
}
