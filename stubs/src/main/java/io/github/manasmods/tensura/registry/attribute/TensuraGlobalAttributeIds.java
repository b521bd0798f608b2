// Stand-in for Tensura's TensuraGlobalAttributeIds: ids of the attribute modifiers Tensura adds.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.resources.ResourceLocation;

public final class TensuraGlobalAttributeIds {
    public static final ResourceLocation ANALYSIS = ResourceLocation.fromNamespaceAndPath("tensura", "analysis");
    public static final ResourceLocation DOMINATION_DEGRADATION = ResourceLocation.fromNamespaceAndPath("tensura", "domination_degradation");
    public static final ResourceLocation ELEMENTAL_BOOST = ResourceLocation.fromNamespaceAndPath("tensura", "elemental_boost");
    public static final ResourceLocation PRESENCE_SENSE = ResourceLocation.fromNamespaceAndPath("tensura", "presence_sense");
    public static final ResourceLocation CHANT_SPEED = ResourceLocation.fromNamespaceAndPath("tensura", "chant_speed");

    private TensuraGlobalAttributeIds() {}
}
