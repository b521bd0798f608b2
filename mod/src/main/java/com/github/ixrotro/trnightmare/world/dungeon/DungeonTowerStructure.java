package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.config.world.DungeonConfig;
import com.github.ixrotro.trnightmare.world.structure.ForcedStructure;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The dungeon tower structure: finds a base height for the tower in the chunk
 * center, on the surface or inside a cavern depending on the variant's ground,
 * and places one {@link DungeonTowerPiece} with a random facing. Island towers
 * keep a configured distance from the world origin.
 */
public class DungeonTowerStructure extends Structure implements ForcedStructure {

    public static final MapCodec<DungeonTowerStructure> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    settingsCodec(instance),
                    DungeonVariant.CODEC.fieldOf("variant").forGetter(s -> s.variant)
            ).apply(instance, DungeonTowerStructure::new));

    /** Probe columns: the center and the four corners of the footprint. */
    private static final int[][] CORNERS = {{0, 0}, {-6, -6}, {6, -6}, {-6, 6}, {6, 6}};

    private final DungeonVariant variant;

    public DungeonTowerStructure(StructureSettings settings, DungeonVariant variant) {
        super(settings);
        this.variant = variant;
    }

    public DungeonVariant variant() {
        return variant;
    }

    @Override
    public StructureType<?> type() {
        return DungeonRegistry.TOWER.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!variant.enabled()) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        if (variant.ground() == DungeonVariant.Ground.ISLAND) {
            // keep island towers outside the configured radius around the origin
            long min = Math.max(0, DungeonConfig.get().endMinDistance);
            if ((long) x * x + (long) z * z < min * min) {
                return Optional.empty();
            }
        }
        // Facing is drawn before the height checks, even when they reject the chunk.
        int facing = context.random().nextInt(4);
        int floorY = variant.ground() == DungeonVariant.Ground.CAVERN
                ? cavern(context, x, z) : surface(context, x, z);
        // The sentinel is checked first. The tower also needs its apex plus two blocks below the
        // build limit. With a limit of 320, floorY must be under 290.
        if (floorY == Integer.MIN_VALUE
                || floorY + DungeonTowerPiece.TOP + 2 >= context.heightAccessor().getMaxBuildHeight()) {
            return Optional.empty();
        }
        return Optional.of(new GenerationStub(new BlockPos(x, floorY, z),
                builder -> builder.addPiece(new DungeonTowerPiece(variant, x, floorY, z, facing))));
    }

    /**
     * The highest surface height over the probe columns, or Integer.MIN_VALUE
     * when the ground is too low, too uneven or topped with fluid.
     */
    private int surface(GenerationContext context, int x, int z) {
        ChunkGenerator generator = context.chunkGenerator();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int[] corner : CORNERS) {
            int h = generator.getFirstFreeHeight(x + corner[0], z + corner[1], Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            min = Math.min(min, h);
            max = Math.max(max, h);
        }
        // Islands need their lowest probe at least 30 blocks above the world bottom. Other grounds
        // need at least 8.
        int floor = context.heightAccessor().getMinBuildHeight()
                + (variant.ground() == DungeonVariant.Ground.ISLAND ? 30 : 8);
        // A spread of more than 5 blocks across the probes rejects the site. The tower then stands
        // at the highest probe.
        if (min > floor && max - min <= 5) {
            NoiseColumn column = generator.getBaseColumn(x, z, context.heightAccessor(), context.randomState());
            // Rejects the site if the center column has fluid just under the chosen height.
            if (!column.getBlock(max - 1).getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            return max;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Scans downward for a cavern floor: solid ground under the center with
     * room for the whole tower above it, and ground within three blocks under
     * each corner with clearance up to the body. Integer.MIN_VALUE if none.
     */
    private int cavern(GenerationContext context, int x, int z) {
        ChunkGenerator generator = context.chunkGenerator();
        NoiseColumn[] columns = new NoiseColumn[CORNERS.length];
        for (int i = 0; i < CORNERS.length; i++) {
            columns[i] = generator.getBaseColumn(x + CORNERS[i][0], z + CORNERS[i][1], context.heightAccessor(),
                    context.randomState());
        }
        // The center needs 32 air blocks, from y through y + TOP + 3 inclusive.
        int need = DungeonTowerPiece.TOP + 3;
        // The scan never starts above y 120. For a world with a limit of 320, it starts at 120 -
        // 31 = 89.
        int top = Math.min(context.heightAccessor().getMaxBuildHeight() - 1, 120) - need;
        for (int y = top; y >= 34; y--) {
            if (!solid(columns[0].getBlock(y - 1)) || !clear(columns[0], y, y + need)) {
                continue;
            }
            boolean ok = true;
            for (int i = 1; i < columns.length && ok; i++) {
                // Corners may sit on ground up to 3 blocks lower. They only need air up to y + 22,
                // which is TOP - HALF.
                ok = (solid(columns[i].getBlock(y - 1))
                        || solid(columns[i].getBlock(y - 2))
                        || solid(columns[i].getBlock(y - 3)))
                        && clear(columns[i], y, y + DungeonTowerPiece.TOP - DungeonTowerPiece.HALF);
            }
            if (ok) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Waterlogged blocks and fluids do not count as ground.
     */
    private static boolean solid(BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    /**
     * Both ends are inclusive, and any non-air block, fluid included, breaks the clearance.
     */
    private static boolean clear(NoiseColumn column, int from, int to) {
        for (int y = from; y <= to; y++) {
            if (!column.getBlock(y).isAir()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void buildAt(StructurePiecesBuilder builder, ServerLevel level, BlockPos pos, RandomSource random) {
        // forced placement: the piece goes exactly at the given position, no checks
        builder.addPiece(new DungeonTowerPiece(variant, pos.getX(), pos.getY(), pos.getZ(), random.nextInt(4)));
    }

}
