/*
 * Maps an integer look index to a fixed kit of eight blocks for the nest, one per role: ground,
 * bedding, core, branch, two rubble kinds, hoard and accent. The record holds plain Block values
 * rather than states. The log method is the one step here that turns a block into a BlockState,
 * setting its axis when the block has one.
 */
package com.github.ixrotro.trnightmare.world.structure.nest;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The nest's block kit. */
public record NestPalette(
        Block ground, Block bedding, Block core, Block branch,
        Block rubbleA, Block rubbleB, Block hoard, Block accent) {

    /**
     * Palette for a look index. Indices without an entry of their own get a plain stone palette.
     */
    public static NestPalette of(int look) {
        // Every call builds a new record, so two calls with the same look give equal but distinct
        // objects. A look outside 0 to 12, negative ones included, reaches default.
        return switch (look) {
            // Arguments follow the component order ground, bedding, core, branch, rubbleA,
            // rubbleB, hoard, accent, so for look 0 the ground is STONE and the accent is
            // LIGHTNING_ROD.
            case 0 -> new NestPalette(Blocks.STONE, Blocks.TUFF, Blocks.OXIDIZED_COPPER,
                    Blocks.DARK_OAK_LOG, Blocks.COBBLED_DEEPSLATE, Blocks.ANDESITE,
                    Blocks.RAW_COPPER_BLOCK, Blocks.LIGHTNING_ROD);
            // Roles need not hold distinct blocks: look 1 uses PACKED_ICE for both bedding and
            // rubbleA, and BLUE_ICE for both core and accent.
            case 1 -> new NestPalette(Blocks.SNOW_BLOCK, Blocks.PACKED_ICE, Blocks.BLUE_ICE,
                    Blocks.SPRUCE_LOG, Blocks.PACKED_ICE, Blocks.SNOW_BLOCK,
                    Blocks.RAW_IRON_BLOCK, Blocks.BLUE_ICE);
            case 2 -> new NestPalette(Blocks.TERRACOTTA, Blocks.BLACKSTONE, Blocks.MAGMA_BLOCK,
                    Blocks.BASALT, Blocks.BLACKSTONE, Blocks.RED_TERRACOTTA,
                    Blocks.GOLD_BLOCK, Blocks.MAGMA_BLOCK);
            case 3 -> new NestPalette(Blocks.COARSE_DIRT, Blocks.PACKED_MUD, Blocks.CLAY,
                    Blocks.OAK_LOG, Blocks.MOSSY_COBBLESTONE, Blocks.STONE,
                    Blocks.RAW_GOLD_BLOCK, Blocks.MOSSY_STONE_BRICKS);
            // Look 4 likewise puts GOLD_BLOCK in both core and hoard, and CALCITE in both ground
            // and rubbleB.
            case 4 -> new NestPalette(Blocks.CALCITE, Blocks.WHITE_WOOL, Blocks.GOLD_BLOCK,
                    Blocks.BIRCH_LOG, Blocks.QUARTZ_BLOCK, Blocks.CALCITE,
                    Blocks.GOLD_BLOCK, Blocks.GLOWSTONE);
            case 5 -> new NestPalette(Blocks.NETHERRACK, Blocks.CRIMSON_NYLIUM, Blocks.MAGMA_BLOCK,
                    Blocks.CRIMSON_STEM, Blocks.NETHER_BRICKS, Blocks.BLACKSTONE,
                    Blocks.GILDED_BLACKSTONE, Blocks.SHROOMLIGHT);
            case 6 -> new NestPalette(Blocks.NETHERRACK, Blocks.SMOOTH_BASALT, Blocks.MAGMA_BLOCK,
                    Blocks.BASALT, Blocks.BLACKSTONE, Blocks.NETHERRACK,
                    Blocks.GILDED_BLACKSTONE, Blocks.MAGMA_BLOCK);
            case 7 -> new NestPalette(Blocks.END_STONE, Blocks.PURPUR_BLOCK, Blocks.OBSIDIAN,
                    Blocks.PURPUR_PILLAR, Blocks.END_STONE_BRICKS, Blocks.OBSIDIAN,
                    Blocks.AMETHYST_BLOCK, Blocks.CRYING_OBSIDIAN);
            case 8 -> new NestPalette(Blocks.END_STONE, Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN,
                    Blocks.POLISHED_BASALT, Blocks.OBSIDIAN, Blocks.BLACKSTONE,
                    Blocks.AMETHYST_BLOCK, Blocks.CRYING_OBSIDIAN);
            case 9 -> new NestPalette(Blocks.SOUL_SOIL, Blocks.SOUL_SAND, Blocks.BONE_BLOCK,
                    Blocks.BONE_BLOCK, Blocks.BLACKSTONE, Blocks.COBBLED_DEEPSLATE,
                    Blocks.GILDED_BLACKSTONE, Blocks.SKELETON_SKULL);
            case 10 -> new NestPalette(Blocks.COBBLED_DEEPSLATE, Blocks.RED_WOOL, Blocks.NETHER_WART_BLOCK,
                    Blocks.DARK_OAK_LOG, Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_BLACKSTONE_BRICKS,
                    Blocks.GOLD_BLOCK, Blocks.RED_NETHER_BRICKS);
            case 11 -> new NestPalette(Blocks.SAND, Blocks.CLAY, Blocks.PRISMARINE,
                    Blocks.MANGROVE_LOG, Blocks.PRISMARINE, Blocks.CLAY,
                    Blocks.LAPIS_BLOCK, Blocks.SEA_LANTERN);
            case 12 -> new NestPalette(Blocks.SAND, Blocks.GRAVEL, Blocks.DARK_PRISMARINE,
                    Blocks.STRIPPED_SPRUCE_LOG, Blocks.DARK_PRISMARINE, Blocks.PRISMARINE_BRICKS,
                    Blocks.GOLD_BLOCK, Blocks.SEA_LANTERN);
            // The fallback fills ground, core and rubbleB with STONE, and both rubbleA and accent
            // with COBBLESTONE.
            default -> new NestPalette(Blocks.STONE, Blocks.COARSE_DIRT, Blocks.STONE,
                    Blocks.OAK_LOG, Blocks.COBBLESTONE, Blocks.STONE,
                    Blocks.GOLD_BLOCK, Blocks.COBBLESTONE);
        };
    }

    /** Default state of {@code block}, oriented along {@code axis} when it has an axis property. */
    public static BlockState log(Block block, Direction.Axis axis) {
        // Works for any block, not only logs: OAK_LOG with Axis.X gives its default state with
        // axis set to x, while STONE, which has no axis property, comes back as its unchanged
        // default state.
        BlockState s = block.defaultBlockState();
        // The hasProperty check is needed because setValue on a state that lacks the property
        // throws.
        return s.hasProperty(BlockStateProperties.AXIS)
                ? s.setValue(BlockStateProperties.AXIS, axis) : s;
    }
}
