// Stand-in for Minecraft's Biomes: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains"), STONY_PEAKS = key("stony_peaks"), DARK_FOREST = key("dark_forest"), DEEP_DARK = key("deep_dark"), SWAMP = key("swamp"),
        MANGROVE_SWAMP = key("mangrove_swamp"), DESERT = key("desert"), SNOWY_PLAINS = key("snowy_plains"), GROVE = key("grove"), JAGGED_PEAKS = key("jagged_peaks"), FROZEN_PEAKS = key("frozen_peaks"),
        THE_VOID = key("the_void"), NETHER_WASTES = key("nether_wastes"), THE_END = key("the_end"), FOREST = key("forest"), OCEAN = key("ocean"), BADLANDS = key("badlands"), JUNGLE = key("jungle");
    private static ResourceKey<Biome> key(String n) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(n)); }
}
