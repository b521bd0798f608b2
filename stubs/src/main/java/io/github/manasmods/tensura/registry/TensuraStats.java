// Stand-in for Tensura's TensuraStats: custom statistic ids.
package io.github.manasmods.tensura.registry;

import net.minecraft.resources.ResourceLocation;

public final class TensuraStats {
    public static final ResourceLocation ENTITY_NAMED = ResourceLocation.fromNamespaceAndPath("tensura", "entity_named");
    public static final ResourceLocation MAGIC_MASTERED = ResourceLocation.fromNamespaceAndPath("tensura", "magic_mastered");

    private TensuraStats() {}
}
