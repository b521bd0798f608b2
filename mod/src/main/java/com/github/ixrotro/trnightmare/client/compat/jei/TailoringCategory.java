package com.github.ixrotro.trnightmare.client.compat.jei;

import com.github.ixrotro.trnightmare.gear.Tailoring;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Custom tailoring category: one page per tailorable piece listing its colour channels.
 *
 * <p>Slots: input = the tailorable piece; catalyst = shears; a dye slot cycling through all
 * dye colours; the output cycles with it. When the piece has a {@code dye} channel, the
 * output is recoloured with each dye and the dye and output slots are focus-linked.
 */
public final class TailoringCategory implements IRecipeCategory<TailoringCategory.Recipe> {

	/**
	 * This same TYPE is what the plugin uses to add tailoring recipes and the shears and cauldron
	 * catalysts.
	 */
	public static final RecipeType<Recipe> TYPE =
			RecipeType.create("trnightmare", "tailoring", Recipe.class);

	private static final int WIDTH = 160;
	private static final int HEIGHT = 74;

	private final IDrawable icon;

	/**
	 * One piece, ready for the page. {@code channels} are the labels of its colour channels;
	 * {@code dyeChannel} says whether the piece has a {@code dye} channel — only then is the
	 * output recoloured per dye.
	 */
	public record Recipe(ItemStack piece, List<String> channels, boolean dyeChannel) {}

	public TailoringCategory(IGuiHelper gui) {
		this.icon = gui.createDrawableItemLike(Items.SHEARS);
	}

	@Override public RecipeType<Recipe> getRecipeType() { return TYPE; }
	@Override public Component getTitle() { return Component.translatable("jei.trnightmare.tailoring"); }
	@Override public int getWidth() { return WIDTH; }
	@Override public int getHeight() { return HEIGHT; }
	@Override public IDrawable getIcon() { return icon; }

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
		builder.addInputSlot(1, 1).setStandardSlotBackground().addItemStack(recipe.piece());
		// Shears appear here as a slot. The plugin also registers shears and the cauldron as
		// category catalysts.
		builder.addSlot(RecipeIngredientRole.CATALYST, 23, 1).setStandardSlotBackground()
				.addItemStack(new ItemStack(Items.SHEARS));

		// One dye slot cycling every colour, with a matching output per colour; the output is
		// only recoloured (diffuse colour on the dye channel) when the piece has that channel.
		List<ItemStack> dyes = new ArrayList<>();
		List<ItemStack> outs = new ArrayList<>();
		// Dyes and outputs are built in the same loop, so index i of each list refers to the same
		// colour. The focus link depends on this.
		for (DyeColor color : DyeColor.values()) {
			dyes.add(new ItemStack(DyeItem.byColor(color)));
			// Each output is a separate copy, so setting the dye value on it leaves the input
			// piece unchanged.
			ItemStack out = recipe.piece().copy();
			// The mask keeps only the low 24 RGB bits of the diffuse colour and drops the top
			// byte.
			if (recipe.dyeChannel()) Tailoring.set(out, "dye", color.getTextureDiffuseColor() & 0xFFFFFF);
			outs.add(out);
		}
		IRecipeSlotBuilder dyeSlot = builder.addInputSlot(45, 1).setStandardSlotBackground()
				.addItemStacks(dyes);
		IRecipeSlotBuilder out = builder.addOutputSlot(97, 1).setOutputSlotBackground()
				.addItemStacks(outs);
		// The link pairs dye i with output i. Without a dye channel every output is the same as
		// the piece, so there is nothing to pair.
		if (recipe.dyeChannel()) builder.createFocusLink(dyeSlot, out);
	}

	@Override
	public void createRecipeExtras(IRecipeExtrasBuilder builder, Recipe recipe, IFocusGroup focuses) {
		builder.addRecipeArrow(68, 1);

		List<FormattedText> lines = new ArrayList<>();
		// Channel labels are joined with ", " in the order the def lists them.
		lines.add(Component.translatable("jei.trnightmare.tailoring.channels",
				String.join(", ", recipe.channels())));
		lines.add(Component.translatable("jei.trnightmare.tailoring.cost"));
		lines.add(Component.translatable("jei.trnightmare.tailoring.how"));
		// The text starts at y=22, below the slot row that ends at 19. It gets the remaining 52
		// pixels of height.
		builder.addText(lines, 0, 22, WIDTH, HEIGHT - 22).setColor(0xFF404040);
	}
}
