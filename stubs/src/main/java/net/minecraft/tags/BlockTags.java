// Stand-in for Minecraft's BlockTags: the Block tags this mod checks.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> ANVIL = create("anvil");
    public static final TagKey<net.minecraft.world.level.block.Block> BANNERS = create("banners");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> BEDS = create("beds");
    public static final TagKey<net.minecraft.world.level.block.Block> BUTTONS = create("buttons");
    public static final TagKey<net.minecraft.world.level.block.Block> CAMPFIRES = create("campfires");
    public static final TagKey<net.minecraft.world.level.block.Block> CAVE_VINES = create("cave_vines");
    public static final TagKey<net.minecraft.world.level.block.Block> CROPS = create("crops");
    public static final TagKey<net.minecraft.world.level.block.Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> DOORS = create("doors");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCES = create("fences");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_DIAMOND_TOOL = create("needs_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_IRON_TOOL = create("needs_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_STONE_TOOL = create("needs_stone_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.level.block.Block> SNOW = create("snow");
    public static final TagKey<net.minecraft.world.level.block.Block> SOUL_FIRE_BASE_BLOCKS = create("soul_fire_base_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> TERRACOTTA = create("terracotta");
    public static final TagKey<net.minecraft.world.level.block.Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WALLS = create("walls");
    public static final TagKey<net.minecraft.world.level.block.Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<net.minecraft.world.level.block.Block> WITHER_IMMUNE = create("wither_immune");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL_CARPETS = create("wool_carpets");
    private static TagKey<net.minecraft.world.level.block.Block> create(String id) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id)); }
    public static TagKey<net.minecraft.world.level.block.Block> create(ResourceLocation id) { return TagKey.create(Registries.BLOCK, id); }
}
