// Stand-in for Tensura's TensuraBiomes: the biome keys.
package io.github.manasmods.tensura.registry.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class TensuraBiomes {
    public static final ResourceKey<Biome> ANCIENT_FOREST = ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("tensura", "ancient_forest"));

    private TensuraBiomes() {}
}
