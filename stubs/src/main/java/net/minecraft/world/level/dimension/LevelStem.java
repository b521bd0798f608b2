// Stand-in for Minecraft's LevelStem: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    public static final ResourceKey<LevelStem> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static ResourceKey<LevelStem> key(String n) { return ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace(n)); }
}
