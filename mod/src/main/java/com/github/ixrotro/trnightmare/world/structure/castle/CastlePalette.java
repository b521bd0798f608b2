/*
 * Holds the four castle block sets as enum constants, each passing 26 blocks positionally to one
 * constructor that stores their default states in public final fields. CastleBrush reads these
 * fields directly, and its wall method feeds a noise draw (salt 7) into wall(double, boolean) here
 * to mix masonry variants. byId turns any integer, including negative ones, into a palette.
 */
package com.github.ixrotro.trnightmare.world.structure.castle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block set for one castle: masonry with its mossy, cracked and accent variants, trim,
 * timber, roofing, ground, lighting, furnishing and moat blocks.
 */
public enum CastlePalette {

    /** Stone bricks with andesite accents, dark oak roofs and a water moat on gravel. */
    PLAINS(
            Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
            Blocks.ANDESITE, Blocks.CHISELED_STONE_BRICKS, Blocks.POLISHED_ANDESITE,
            Blocks.COBBLESTONE,
            Blocks.SPRUCE_PLANKS, Blocks.OAK_PLANKS, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_STAIRS,
            Blocks.DARK_OAK_PLANKS, Blocks.STONE_BRICK_STAIRS, Blocks.STONE_BRICK_SLAB,
            Blocks.STONE_BRICK_WALL,
            Blocks.GLASS_PANE,
            Blocks.GRASS_BLOCK, Blocks.DIRT_PATH, Blocks.DIRT,
            Blocks.LANTERN, Blocks.RED_CARPET,
            Blocks.OAK_FENCE, Blocks.OAK_SLAB, Blocks.OAK_STAIRS,
            Blocks.WATER, Blocks.GRAVEL),

    /** Deepslate masonry with deepslate tile roofs, spruce timber, soul lanterns and podzol ground. */
    TAIGA(
            Blocks.DEEPSLATE_BRICKS, Blocks.COBBLED_DEEPSLATE, Blocks.CRACKED_DEEPSLATE_BRICKS,
            Blocks.DEEPSLATE_TILES, Blocks.CHISELED_DEEPSLATE, Blocks.POLISHED_DEEPSLATE,
            Blocks.COBBLED_DEEPSLATE,
            Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG,
            Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES,
            Blocks.DEEPSLATE_BRICK_STAIRS, Blocks.DEEPSLATE_BRICK_SLAB, Blocks.DEEPSLATE_BRICK_WALL,
            Blocks.GLASS_PANE,
            Blocks.PODZOL, Blocks.DIRT_PATH, Blocks.DIRT,
            Blocks.SOUL_LANTERN, Blocks.BLUE_CARPET,
            Blocks.SPRUCE_FENCE, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_STAIRS,
            Blocks.WATER, Blocks.GRAVEL),

    /**
     * Sandstone masonry with acacia timber and red sandstone roofs on sand ground. The moat is
     * left dry (air over sand).
     */
    DESERT(
            Blocks.CUT_SANDSTONE, Blocks.SANDSTONE, Blocks.SMOOTH_SANDSTONE,
            Blocks.SANDSTONE, Blocks.CHISELED_SANDSTONE, Blocks.SMOOTH_SANDSTONE,
            Blocks.SANDSTONE,
            Blocks.SMOOTH_SANDSTONE, Blocks.ACACIA_PLANKS, Blocks.STRIPPED_ACACIA_LOG,
            Blocks.SMOOTH_RED_SANDSTONE_STAIRS, Blocks.CUT_RED_SANDSTONE,
            Blocks.SMOOTH_SANDSTONE_STAIRS, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.SANDSTONE_WALL,
            Blocks.GLASS_PANE,
            Blocks.SAND, Blocks.SMOOTH_SANDSTONE, Blocks.SANDSTONE,
            Blocks.LANTERN, Blocks.ORANGE_CARPET,
            Blocks.ACACIA_FENCE, Blocks.ACACIA_SLAB, Blocks.ACACIA_STAIRS,
            Blocks.AIR, Blocks.SAND),

    /**
     * End-stone masonry with purpur roofs and obsidian pillars on end stone ground. End rods
     * replace the lanterns; the moat is left dry (air over end stone).
     */
    VOID(
            Blocks.END_STONE_BRICKS, Blocks.END_STONE_BRICKS, Blocks.END_STONE,
            Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.OBSIDIAN,
            Blocks.END_STONE,
            Blocks.PURPUR_BLOCK, Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR,
            Blocks.PURPUR_STAIRS, Blocks.PURPUR_BLOCK,
            Blocks.END_STONE_BRICK_STAIRS, Blocks.END_STONE_BRICK_SLAB, Blocks.END_STONE_BRICK_WALL,
            Blocks.MAGENTA_STAINED_GLASS_PANE,
            Blocks.END_STONE, Blocks.END_STONE_BRICKS, Blocks.END_STONE,
            Blocks.END_ROD, Blocks.PURPLE_CARPET,
            Blocks.END_STONE_BRICK_WALL, Blocks.PURPUR_SLAB, Blocks.PURPUR_STAIRS,
            Blocks.AIR, Blocks.END_STONE);

    /**
     * Field order mirrors the constructor's parameter order, and every constant passes its blocks
     * by position, so adding or moving a field means changing the same slot in all four constants.
     */
    public final BlockState wall, wallMossy, wallCracked, wallAlt, trim, pillar, foundation, floor,
            plank, log, roofStairs, roofBlock, stairs, slab, rail, glass, ground, path, soil,
            light, carpet, fence, woodSlab, woodStairs, moat, moatBed;

    /**
     * Takes blocks rather than states; orientation is left to CastleBrush, which rotates non-air
     * states when it writes them.
     */
    CastlePalette(Block wall, Block wallMossy, Block wallCracked, Block wallAlt,
            Block trim, Block pillar, Block foundation, Block floor,
            Block plank, Block log, Block roofStairs, Block roofBlock,
            Block stairs, Block slab, Block rail, Block glass,
            Block ground, Block path, Block soil, Block light, Block carpet,
            Block fence, Block woodSlab, Block woodStairs,
            Block moat, Block moatBed) {
        this.wall = wall.defaultBlockState();
        this.wallMossy = wallMossy.defaultBlockState();
        this.wallCracked = wallCracked.defaultBlockState();
        this.wallAlt = wallAlt.defaultBlockState();
        this.trim = trim.defaultBlockState();
        this.pillar = pillar.defaultBlockState();
        // CastleBrush.foundation writes this state in the first three soft blocks below a column
        // and soil in the ones below that.
        this.foundation = foundation.defaultBlockState();
        this.floor = floor.defaultBlockState();
        this.plank = plank.defaultBlockState();
        this.log = log.defaultBlockState();
        this.roofStairs = roofStairs.defaultBlockState();
        this.roofBlock = roofBlock.defaultBlockState();
        this.stairs = stairs.defaultBlockState();
        this.slab = slab.defaultBlockState();
        this.rail = rail.defaultBlockState();
        this.glass = glass.defaultBlockState();
        this.ground = ground.defaultBlockState();
        this.path = path.defaultBlockState();
        this.soil = soil.defaultBlockState();
        this.light = light.defaultBlockState();
        this.carpet = carpet.defaultBlockState();
        this.fence = fence.defaultBlockState();
        this.woodSlab = woodSlab.defaultBlockState();
        this.woodStairs = woodStairs.defaultBlockState();
        // DESERT and VOID pass AIR here, so a moat drawn with this state leaves a dry trench over
        // moatBed; CastleBrush.fill only writes air where the position is not already air.
        this.moat = moat.defaultBlockState();
        this.moatBed = moatBed.defaultBlockState();
    }

    /** The wall state from a noise draw: the palette's own mossy/cracked, plus an unconditional accent. */
    public BlockState wall(double roll, boolean ruined) {
        // Ruined castles more than double the mossy and cracked shares, which shrinks the plain
        // wall from 73% to 45% of draws.
        double mossy = ruined ? 0.30 : 0.14;
        double cracked = ruined ? 0.20 : 0.08;
        // The bands are cumulative, so the checks must run in this order. Intact example: roll
        // 0.25 misses mossy (below 0.14) and cracked (below 0.22) but lands under 0.27, giving
        // wallAlt. The same 0.25 on a ruined castle is below 0.30 and gives wallMossy.
        if (roll < mossy) return wallMossy;
        if (roll < mossy + cracked) return wallCracked;
        // The accent band is always 0.05 wide whether ruined or not: 0.22 to 0.27 intact, 0.50 to
        // 0.55 ruined.
        if (roll < mossy + cracked + 0.05) return wallAlt;
        return wall;
    }

    /**
     * Wraps any id onto the four constants in declaration order, so the caller need not keep it in
     * range.
     */
    public static CastlePalette byId(int id) {
        CastlePalette[] all = values();
        // floorMod keeps the index non-negative: byId(-1) gives index 3 (VOID) and byId(5) gives
        // index 1 (TAIGA).
        return all[Math.floorMod(id, all.length)];
    }
}
