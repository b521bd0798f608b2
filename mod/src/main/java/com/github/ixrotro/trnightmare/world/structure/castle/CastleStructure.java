/*
 * Chooses where castles go and lays out their pieces. findGenerationPoint samples surface heights
 * around the chunk centre over a randomly sized footprint. It rejects the spot if any sample has
 * liquid over the ground or if the heights spread more than MAX_SLOPE. Otherwise it takes the
 * median height as the base, picks a palette from the biome and returns a stub that calls build.
 * buildAt skips those checks and uses the given position as the base. build adds every piece with
 * its kind, frame, extent and parameters; the tower helper packs door bits from walk and ground
 * into one int.
 */
package com.github.ixrotro.trnightmare.world.structure.castle;

import com.github.ixrotro.trnightmare.world.structure.ForcedStructure;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The castle: a procedural castle placed on dry, fairly level ground.
 *
 * <p>{@link #buildAt} places one at a given position without the terrain checks.
 */
public class CastleStructure extends Structure implements ForcedStructure {
    /**
     * The structure type registered in CastleStructures points at this codec.
     */
    public static final MapCodec<CastleStructure> CODEC = simpleCodec(CastleStructure::new);

    public CastleStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return CastleStructures.CASTLE.get();
    }

    /** Largest allowed spread between the sampled surface heights. */
    private static final int MAX_SLOPE = 16;
    /** Offsets of the sample points, in units of the half-footprint. */
    private static final int[][] SAMPLES = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos chunk = ctx.chunkPos();
        int cx = chunk.getMiddleBlockX();
        int cz = chunk.getMiddleBlockZ();

        // Randomize the footprint per seed so castles are not all one size.
        RandomSource ps = ctx.random();
        // nextInt(19) yields 0 to 18, so half runs from 70 to 88 blocks.
        int half = 70 + ps.nextInt(19);

        int[] heights = new int[SAMPLES.length];
        for (int s = 0; s < SAMPLES.length; s++) {
            // The nine samples cover the centre, the four edge midpoints and the four corners of a
            // square 2*half blocks wide.
            int x = cx + SAMPLES[s][0] * half;
            int z = cz + SAMPLES[s][1] * half;
            int top = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                    Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
            int floor = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                    Heightmap.Types.OCEAN_FLOOR_WG, ctx.heightAccessor(), ctx.randomState());
            // Liquid stands over the ground here.
            if (top - floor > 1) {
                return Optional.empty();
            }
            heights[s] = top;
        }
        // The sorted copy gives the lowest, highest and median samples.
        int[] hs = heights.clone();
        Arrays.sort(hs);
        // For example, samples from 60 to 80 spread 20, which is over 16, so there is no castle
        // here.
        if (hs[hs.length - 1] - hs[0] > MAX_SLOPE) {
            return Optional.empty();
        }
        // The median sample height becomes the castle's base level.
        int base = hs[hs.length / 2];

        // The biome is read at the centre column and base height, converted to quart (4-block)
        // coordinates.
        Holder<Biome> biome = ctx.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(cx), QuartPos.fromBlock(base), QuartPos.fromBlock(cz), ctx.randomState().sampler());

        CastlePalette palette = palette(biome);
        boolean ruined = ps.nextFloat() < 0.2f;
        int rot = ps.nextInt(4);
        // The draws from ps run in a fixed order (half, ruined, rot, seed); reordering them
        // changes every castle in an existing world seed.
        long seed = ps.nextLong();

        CastlePiece.Site site = new CastlePiece.Site(cx, base, cz, rot, palette, ruined, seed);
        return Optional.of(new GenerationStub(new BlockPos(cx, base, cz),
                builder -> build(builder, site, half)));
    }

    @Override
    public void buildAt(StructurePiecesBuilder builder, ServerLevel level, BlockPos pos, RandomSource random) {
        // These are the same draws in the same order as findGenerationPoint, but from the caller's
        // random, and the height comes straight from pos.
        int half = 70 + random.nextInt(19);
        boolean ruined = random.nextFloat() < 0.2f;
        int rot = random.nextInt(4);
        long seed = random.nextLong();
        build(builder,
                new CastlePiece.Site(pos.getX(), pos.getY(), pos.getZ(), rot, palette(level.getBiome(pos)), ruined,
                        seed), half);
    }

    /**
     * Desert and badlands are checked first, then taiga, snowy plains and grove; every other biome
     * gets PLAINS.
     */
    private static CastlePalette palette(Holder<Biome> biome) {
        if (biome.is(Biomes.DESERT) || biome.is(BiomeTags.IS_BADLANDS)) {
            return CastlePalette.DESERT;
        }
        if (biome.is(BiomeTags.IS_TAIGA)
                || biome.is(Biomes.SNOWY_PLAINS) || biome.is(Biomes.GROVE)) {
            return CastlePalette.TAIGA;
        }
        return CastlePalette.PLAINS;
    }

    /**
     * Lays out all pieces of the castle around the site center; {@code half} is
     * the half-width of the outer wall ring.
     */
    private static void build(StructurePiecesBuilder builder, CastlePiece.Site site, int half) {
        // The cast truncates: half 70 gives -(24.5) as -24, and half 88 gives -30. The kind 0 and
        // 5 pieces and the spires share this z offset.
        final int zf = -(int) (half * 0.35);
        final int fe = -26;   // foundation depth below the site level

        builder.addPiece(new CastlePiece(site, 0, 0, 0, 0,
                CastlePiece.extent(-half, fe, -half, half, 40,
                        half), half, zf));
        // wt is half + 9, so this piece's box extends 9 blocks past the footprint on every side.
        int wt = half + 7 + 2;
        builder.addPiece(new CastlePiece(site, 1, 0, 0, 0,
                CastlePiece.extent(-wt, fe, -wt, wt, 30, wt),
                half));

        // One piece per frame rotation 0 to 3, each covering a 3-block-deep strip at the far z
        // edge; the last parameter is 1 only for rotation 0.
        for (int side = 0; side < 4; side++) {
            builder.addPiece(new CastlePiece(site, 2, 0, 0, side,
                    CastlePiece.extent(-half, fe, half - 3, half, 17, half),
                    half, side == 0 ? 1 : 0));
        }

        // Frame offsets are in castle coordinates and some depend on half; the extents are local
        // to each frame.
        builder.addPiece(new CastlePiece(site, 6, -half + 14, 30, 3,
                CastlePiece.extent(-13, -18, -6, 13, 16, 6)));
        builder.addPiece(new CastlePiece(site, 9, -half + 14, -4, 3,
                CastlePiece.extent(-8, -18, -5, 8, 13, 5)));
        builder.addPiece(new CastlePiece(site, 7, half - 14, 30, 1,
                CastlePiece.extent(-7, -18, -6, 7, 14, 6)));
        builder.addPiece(new CastlePiece(site, 8, half - 16, zf + 14, 1,
                CastlePiece.extent(-6, -18, -11, 6, 18, 11)));
        builder.addPiece(new CastlePiece(site, 10, 12, 34, 0,
                CastlePiece.extent(-2, -14, -2, 2, 5, 2)));

        builder.addPiece(new CastlePiece(site, 5, 0, zf, 0,
                CastlePiece.extent(-20, -38, -16, 20, 35, 18)));
        builder.addPiece(new CastlePiece(site, 4, 0, 0, 0,
                CastlePiece.extent(-7, fe, half - 8, 7, 20, half + 2),
                half));

        // Roofed towers on the four corners of the wall ring.
        tower(builder, site, half, half, 8, 26,
                true, walk(1, 3), 1, 1);
        tower(builder, site, half, -half, 8, 26,
                true, walk(1, 2), 1, 1);
        tower(builder, site, -half, half, 8, 26,
                true, walk(0, 3), 1, 1);
        tower(builder, site, -half, -half, 8, 26,
                true, walk(0, 2), 1, 1);

        // These towers have no roof; ground(1) adds bit 5 (value 32) to door bits 2 and 3.
        tower(builder, site, half, 0, 6, 22, false,
                walk(2, 3) | ground(1), 1, 2);
        tower(builder, site, -half, 0, 6, 22, false,
                walk(2, 3) | ground(0), 1, 2);
        tower(builder, site, 0, -half, 6, 22, false,
                walk(0, 1) | ground(2), 1, 2);
        tower(builder, site, 8, half - 1, 5, 20, false,
                walk(0, -1) | ground(3), 0, 0);
        tower(builder, site, -8, half - 1, 5, 20, false,
                walk(1, -1) | ground(3), 0, 0);

        // Four spires around the keep.
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            int cxL = sx * 20;
            int czL = zf + sz * 16;
            builder.addPiece(new CastlePiece(site, 3, cxL, czL, 0,
                    CastlePiece.extent(-6, 20, -6, 6, 60, 6),
                    4, 46, 1, 0, 0, 0, 0, 24));
        }

    }

    /** Door mask bits for up to two directions; a negative direction adds none. */
    private static int walk(int a, int b) {
        // For example, walk(1, 3) = 2 | 8 = 10 and walk(0, -1) = 1; bits 0 to 3 only.
        return (a >= 0 ? 1 << a : 0) | (b >= 0 ? 1 << b : 0);
    }

    private static int ground(int dir) {
        // These bits run from 4 to 7 for directions 0 to 3, so they never overlap walk bits when
        // OR'ed into the same mask.
        return 1 << (4 + dir);
    }

    /** One tower; its y extent covers the foundation, the shaft and the roof or parapet. */
    private static void tower(StructurePiecesBuilder builder, CastlePiece.Site site,
                              int x, int z, int radius, int height, boolean roof, int doors, int loot, int mob) {
        // A roofed corner tower reaches 26 + 8*2 + 4 = 46; an unroofed edge tower reaches 22 + 3 =
        // 25.
        int top = height + (roof ? radius * 2 + 4 : 3);
        // The box is 2 blocks wider than the radius on each side and reaches down to -26, the same
        // depth as the foundation. The parameter order (radius, height, roof flag, doors, loot,
        // mob, 24, 0) is shared with the spire pieces.
        builder.addPiece(new CastlePiece(site, 3, x, z, 0,
                CastlePiece.extent(-radius - 2, -26, -radius - 2, radius + 2, top, radius + 2),
                radius, height, roof ? 1 : 0, doors, loot, mob, 24, 0));
    }
}
