package com.github.ixrotro.trnightmare.feature.title;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Attribute modifier contributed by a title. */
public record TitleStatIncrease(ResourceLocation attribute, double amount, AttributeModifier.Operation operation) {
}
