package com.github.ixrotro.trnightmare.world.structure.castle;

import com.github.ixrotro.trnightmare.world.structure.ForcedStructure;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * The Void Citadel: a main platform with ring wall, four halls, a central sanctum and a
 * chorus garden, plus four satellite isles with spires linked by bridges. Each run picks
 * two of the four bridges to generate broken. Only placed at least {@code MIN_DISTANCE}
 * blocks from the world origin.
 */
public class VoidCitadelStructure extends Structure implements ForcedStructure {

  public static final MapCodec<VoidCitadelStructure> CODEC = simpleCodec(VoidCitadelStructure::new);

  /**
   * Compared as a squared distance, 1100² = 1,210,000.
   */
  private static final long MIN_DISTANCE = 1100L;

  public VoidCitadelStructure(StructureSettings settings) {
    super(settings);
  }

  @Override
  public StructureType<?> type() {
    return CastleStructures.VOID_CITADEL.get();
  }

  @Override
  protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
    ChunkPos chunk = context.chunkPos();
    int x = chunk.getMiddleBlockX();
    int z = chunk.getMiddleBlockZ();
    // The squares are taken in long because an int x * x overflows beyond about 46,340 blocks.
    if ((long) x * x + (long) z * z < MIN_DISTANCE * MIN_DISTANCE) {
      return Optional.empty();
    }
    RandomSource random = context.random();
    // Ground height ranges from 64 to 87.
    int y = 64 + random.nextInt(24);
    int rot = random.nextInt(4);
    int brokenA = random.nextInt(4);
    // Adding 1 to 3 modulo 4 means brokenB never equals brokenA, so exactly two bridges break. For
    // example, A = 3 with a roll of 2 gives B = 2 and broken = 0b1100.
    int brokenB = (brokenA + 1 + random.nextInt(3)) % 4;
    int broken = (1 << brokenA) | (1 << brokenB);
    long seed = random.nextLong();
    CastlePiece.Site site =
        new CastlePiece.Site(x, y, z, rot, CastlePalette.VOID, false, seed);
    return Optional.of(new GenerationStub(new BlockPos(x, y, z),
        builder -> build(builder, site, broken)));
  }

  @Override
  public void buildAt(StructurePiecesBuilder builder, ServerLevel level, BlockPos pos,
      RandomSource random) {
    // These are the same draws as findGenerationPoint, minus the height roll and the distance
    // check. pos is used as the centre as given.
    int rot = random.nextInt(4);
    int brokenA = random.nextInt(4);
    int brokenB = (brokenA + 1 + random.nextInt(3)) % 4;
    long seed = random.nextLong();
    build(builder, new CastlePiece.Site(pos.getX(), pos.getY(), pos.getZ(), rot,
        CastlePalette.VOID, false, seed), (1 << brokenA) | (1 << brokenB));
  }

  private static void build(StructurePiecesBuilder builder, CastlePiece.Site site, int broken) {
    // Main platform.
    int md = 50;
    // md = 50 covers the radius-46 rim plus its 3-block margin, and −40 covers the deepest
    // underside at depth 30.
    builder.addPiece(new CastlePiece(site, CitadelBuilds.ISLAND, 0, 0, 0,
        CastlePiece.extent(-md, -40, -md, md, 0, md), 46, 30, 1));
    // Four satellites.
    CastleBrush.Rotation2[] dirs = CastleBrush.Rotation2.values();
    for (int i = 0; i < 4; i++) {
      int ix = dirs[i].x(0, CitadelBuilds.ISLET_DISTANCE);
      int iz = dirs[i].z(0, CitadelBuilds.ISLET_DISTANCE);
      builder.addPiece(new CastlePiece(site, CitadelBuilds.ISLAND, ix, iz, i,
          CastlePiece.extent(-19, -26, -19, 19, 0, 19),
          15, 18, 0));
    }
    // Chorus garden ring outside the wall.
    builder.addPiece(new CastlePiece(site, CitadelBuilds.GARDEN, 0, 0, 0,
        CastlePiece.extent(-45, 0, -45, 45, 14, 45), 38, 44));
    // Ring wall + four halls.
    builder.addPiece(new CastlePiece(site, CitadelBuilds.RING_WALL, 0, 0, 0,
        CastlePiece.extent(-39, -2, -39, 39, 16, 39), 34));
    for (int i = 0; i < 4; i++) {
      // Halls sit inside the wall, one per quadrant, each with a different interior.
      int hx = dirs[i].x(17, 17);
      int hz = dirs[i].z(17, 17);
      builder.addPiece(new CastlePiece(site, CitadelBuilds.HALL, hx, hz, (2 + i) % 4,
          CastlePiece.extent(-7, 0, -5, 7, 9, 5), i));
    }
    // Sanctum at centre.
    builder.addPiece(new CastlePiece(site, CitadelBuilds.SANCTUM, 0, 0, 0,
        CastlePiece.extent(-14, 0, -14, 14, 75, 14)));
    // Bridges: main -> each satellite; those flagged in broken get a gap.
    int from = 43;
    // from = 43 lies inside the main rim (46), and to = 68 lies past the islet's near rim (80 − 15
    // = 65), so each deck reaches both islands.
    int to = 68;
    for (int i = 0; i < 4; i++) {
      // The y range −6 to 4 covers the pylons down to −5 and the rail lights at 3.
      builder.addPiece(new CastlePiece(site, CitadelBuilds.BRIDGE, 0, 0, i,
          CastlePiece.extent(-3, -6, from, 3, 4, to), from, to,
          (broken & (1 << i)) != 0 ? 1 : 0));
    }
    // Spires on every satellite.
    for (int i = 0; i < 4; i++) {
      int ix = dirs[i].x(0, CitadelBuilds.ISLET_DISTANCE);
      int iz = dirs[i].z(0, CitadelBuilds.ISLET_DISTANCE);
      builder.addPiece(new CastlePiece(site, CitadelBuilds.SPIRE, ix, iz, i,
          CastlePiece.extent(-6, 0, -6, 6, 36, 6)));
    }
  }
}
