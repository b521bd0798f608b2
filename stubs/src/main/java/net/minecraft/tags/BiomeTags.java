// Stand-in for Minecraft's BiomeTags: the Biome tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BiomeTags {
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BADLANDS = create("is_badlands");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BEACH = create("is_beach");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_DEEP_OCEAN = create("is_deep_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_END = create("is_end");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_FOREST = create("is_forest");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_HILL = create("is_hill");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_JUNGLE = create("is_jungle");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_MOUNTAIN = create("is_mountain");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_NETHER = create("is_nether");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OCEAN = create("is_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_RIVER = create("is_river");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_SAVANNA = create("is_savanna");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_TAIGA = create("is_taiga");
    private static TagKey<net.minecraft.world.level.biome.Biome> create(String id) { return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)); }
}
