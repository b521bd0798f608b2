// Stand-in for Tensura's KilnMoltenMaterial: a molten material shown in the kiln, with its colour.
package io.github.manasmods.tensura.data.recipe;

import net.minecraft.resources.ResourceLocation;

public record KilnMoltenMaterial(ResourceLocation type, int red, int green, int blue, int alpha, boolean magic) {}
