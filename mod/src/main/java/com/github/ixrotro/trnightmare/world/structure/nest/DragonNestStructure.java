/*
 * Decides where dragon nests generate and rolls each nest's Site. findGenerationPoint centres a
 * candidate on the chunk's middle column, picks radius 6 to 8 and finds the floor, by a column
 * scan in the Nether and by heightmaps elsewhere. It rejects the spot when any of the four points
 * radius blocks away differs from it by more than MAX_SLOPE, and otherwise adds one
 * DragonNestPiece. buildAt places a nest at a given position without those checks. Both paths draw
 * the radius first and then pass their RandomSource to site, so its rolls follow that order.
 */
package com.github.ixrotro.trnightmare.world.structure.nest;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonSpawns;
import com.github.ixrotro.trnightmare.world.structure.ForcedStructure;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Dragon nests. Placement samples the ground at the edges of the footprint and rejects the spot
 * when the floor spreads too much, so nests don't end up on a hillside.
 */
public class DragonNestStructure extends Structure implements ForcedStructure {
    /**
     * Uses only the standard structure settings; no nest-specific fields are read from data.
     */
    public static final MapCodec<DragonNestStructure> CODEC = simpleCodec(DragonNestStructure::new);

    /** The four edge samples may spread this much before the ground reads as a hillside. */
    private static final int MAX_SLOPE = 5;

    public DragonNestStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return DragonNestStructures.DRAGON_NEST.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos cp = context.chunkPos();
        // The candidate is the chunk's middle block column.
        int x = cp.getMiddleBlockX();
        int z = cp.getMiddleBlockZ();
        RandomSource rs = context.random();
        ChunkGenerator gen = context.chunkGenerator();
        LevelHeightAccessor heights = context.heightAccessor();
        RandomState rand = context.randomState();
        // Radius 6, 7 or 8, drawn before any of the rolls in site.
        int radius = 6 + rs.nextInt(3);

        // Sampled at y 64 only to choose the floor search; the Site's biome is sampled again at
        // the found floor.
        Holder<Biome> biome = biome(context, x, 64, z);
        int base;
        boolean water;
        if (biome.is(BiomeTags.IS_NETHER)) {
            base = netherFloor(gen, heights, rand, x, z);
            // No open floor between y 34 and 100 rejects the spot.
            if (base == Integer.MIN_VALUE) {
                return Optional.empty();
            }
            for (int[] c : offsets(radius)) {
                // An edge with no floor returns Integer.MIN_VALUE; subtracting base wraps that to
                // a large positive value, far past MAX_SLOPE, so the spot is rejected.
                if (Math.abs(netherFloor(gen, heights, rand, x + c[0], z + c[1]) - base) > MAX_SLOPE) {
                    return Optional.empty();
                }
            }
            water = false;
        } else {
            // No nests near the End's central island.
            if (biome.is(BiomeTags.IS_END) && (long) cp.x * cp.x + (long) cp.z * cp.z < 64 * 64) {
                // cp counts chunks, so this rejects chunks within 64 chunks (1024 blocks) of the
                // origin.
                return Optional.empty();
            }
            // WORLD_SURFACE_WG counts water and OCEAN_FLOOR_WG does not, so their gap is the water
            // depth.
            int land = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, rand);
            base = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, rand);
            // Floors within 8 blocks of the build bottom are rejected, which includes columns with
            // no solid blocks.
            if (base <= heights.getMinBuildHeight() + 8) {
                return Optional.empty();
            }
            // A gap over one block counts as underwater; surface 63 over seabed 58 gives 5.
            water = land - base > 1;
            // Compare the floor (seabed under water) at the footprint's edges against the centre.
            for (int[] c : offsets(radius)) {
                int floor = gen.getFirstOccupiedHeight(x + c[0], z + c[1],
                        Heightmap.Types.OCEAN_FLOOR_WG, heights, rand);
                if (Math.abs(floor - base) > MAX_SLOPE) {
                    return Optional.empty();
                }
            }
        }
        // The floor height can give a different biome from the y 64 sample where biomes vary with
        // height.
        DragonNestPiece.Site site = site(x, base, z, radius, biome(context, x, base, z), water, rs);
        BlockPos anchor = new BlockPos(x, base, z);
        // The lambda only wraps the rolled Site, so building the piece draws no further
        // randomness.
        return Optional.of(new GenerationStub(anchor,
                builder -> builder.addPiece(new DragonNestPiece(site))));
    }

    @Override
    public void buildAt(StructurePiecesBuilder builder, ServerLevel level, BlockPos pos, RandomSource rs) {
        // Anchors exactly at pos with no slope or floor check.
        int radius = 6 + rs.nextInt(3);
        // Water if pos or the block above it holds fluid.
        boolean water = !level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty();
        builder.addPiece(new DragonNestPiece(site(pos.getX(), pos.getY(), pos.getZ(), radius,
                level.getBiome(pos), water, rs)));
    }

    /** Rolls a nest's whole temperament once, at placement, so generation never has to roll. */
    private static DragonNestPiece.Site site(int x, int base, int z, int radius, Holder<Biome> biome, boolean water,
                             RandomSource rs) {
        // look comes from the biome via WildDragonSpawns; underwater sites other than look 4 are
        // switched to 11 or 12.
        int look = WildDragonSpawns.look(biome, rs);
        if (water && look != 4) {
            // Swap to a look that suits an underwater nest, deeper water favouring the second.
            look = biome.is(BiomeTags.IS_DEEP_OCEAN) || (biome.is(BiomeTags.IS_OCEAN) && rs.nextBoolean())
                    ? 12 : 11;
        }
        // Eggs: 0 at 25%, 1 at 50%, 2 at 18%, 3 at 7%.
        float roll = rs.nextFloat();
        int eggs = roll < 0.25F ? 0 : roll < 0.75F ? 1 : roll < 0.93F ? 2 : 3;
        int guardian = 0;
        // A guardian comes with 60% chance when there are eggs and 25% without; its level is 3 at
        // 4%, 2 at 26% and 1 at 70%.
        if (rs.nextFloat() < (eggs > 0 ? 0.6F : 0.25F)) {
            float g = rs.nextFloat();
            guardian = g < 0.04F ? 3 : g < 0.3F ? 2 : 1;
        }
        // Draw order is bones (60%), chest (70%), chest direction 0 to 3, then the seed behind all
        // block noise; reordering these changes the nests a given world seed produces.
        return new DragonNestPiece.Site(x, base, z, look, radius, eggs, guardian, water, rs.nextFloat() < 0.6F,
                rs.nextFloat() < 0.7F, rs.nextInt(4), rs.nextLong());
    }

    private static Holder<Biome> biome(Structure.GenerationContext context, int x, int y, int z) {
        // Samples the generator's noise biome at quart (4-block) resolution.
        return context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                context.randomState().sampler());
    }

    private static int[][] offsets(int radius) {
        // The four points radius blocks away along +x, -x, +z and -z.
        return new int[][] {{radius, 0}, {-radius, 0}, {0, radius}, {0, -radius}};
    }

    /** Highest solid floor from y 100 down to 34 with eight blocks of air above it. */
    private static int netherFloor(ChunkGenerator gen, LevelHeightAccessor heights,
                                   RandomState rand, int x, int z) {
        // Reads the generator's base terrain column, before features or structures are placed.
        NoiseColumn column = gen.getBaseColumn(x, z, heights, rand);
        // Scanning top-down makes the highest qualifying floor win; y is the first open block,
        // with a solid, fluid-free block at y - 1.
        for (int y = 100; y >= 34; y--) {
            BlockState floor = column.getBlock(y - 1);
            if (floor.isAir() || !floor.getFluidState().isEmpty()) {
                continue;
            }
            boolean open = true;
            // Blocks y to y + 7 must all be air.
            for (int h = 0; h < 8; h++) {
                if (!column.getBlock(y + h).isAir()) {
                    open = false;
                    break;
                }
            }
            if (open) {
                return y;
            }
        }
        // Sentinel for no floor, which the caller either checks directly or lets fail the slope
        // test.
        return Integer.MIN_VALUE;
    }
}
