/*
 * Defines one castle piece: which build to run (its kind), where that build sits inside the castle
 * (a frame offset and rotation), the castle-wide Site, and a few integer parameters. The first
 * constructor fixes the world bounding box from the site, frame and extent, and keeps the rest for
 * later. The second constructor rebuilds the same fields from NBT. Its tag keys must match the
 * ones written in addAdditionalSaveData. At placement, postProcess makes a CastleBrush for the
 * chunk being filled and hands it to CastleBuilds or CitadelBuilds, so the blocks come only from
 * these saved fields.
 */
package com.github.ixrotro.trnightmare.world.structure.castle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * A single stamp of a castle build.
 *
 * <p>A piece stores only its build kind, its frame, the castle's site and its
 * own handful of parameters. Placement replays the brush pass from
 * <em>(site, parameters)</em>.
 */
public class CastlePiece extends StructurePiece {
    /** The castle-wide data shared by all of its pieces. */
    public record Site(int x, int y, int z, int rot, CastlePalette palette, boolean ruined, long seed) {}

    private final int kind;
    private final int frameX;
    private final int frameZ;
    private final int frameRot;
    private final int[] params;
    /** The site rides on every piece, so a loaded piece can rebuild its brush from saved data alone. */
    private final Site site;

    /**
     * The extent is six ints in the order given by extent(): the min then max corner, in the
     * piece's own frame. It is used only to compute the bounding box and is not stored, so the box
     * survives a reload only through the superclass tag.
     */
    public CastlePiece(Site site, int kind, int frameX, int frameZ, int frameRot, int[] extent, int... params) {
        super(CastleStructures.CASTLE_PIECE.get(), 0,
                CastleBrush.worldBox(site.x(), site.y(), site.z(), site.rot(),
                        frameX, frameZ, frameRot,
                        extent[0], extent[1], extent[2], extent[3], extent[4], extent[5]));
        this.site = site;
        this.kind = kind;
        this.frameX = frameX;
        this.frameZ = frameZ;
        this.frameRot = frameRot;
        this.params = params;
    }

    /**
     * Load path, reached through the piece type registered as CastlePiece::new in
     * CastleStructures; the superclass reads the bounding box back from the same tag.
     */
    public CastlePiece(StructurePieceSerializationContext ctx, CompoundTag tag) {
        super(CastleStructures.CASTLE_PIECE.get(), tag);
        this.kind = tag.getInt("Kind");
        this.frameX = tag.getInt("FX");
        this.frameZ = tag.getInt("FZ");
        this.frameRot = tag.getInt("FR");
        this.params = tag.getIntArray("P");
        // The palette is saved as its ordinal, so CastlePalette.byId must map each ordinal back to
        // the same constant, or reloaded pieces change material.
        this.site = new Site(tag.getInt("SX"), tag.getInt("SY"), tag.getInt("SZ"), tag.getInt("SR"),
                CastlePalette.byId(tag.getInt("Pal")), tag.getBoolean("Ruined"), tag.getLong("Seed"));
    }

    public static int[] extent(int x0, int y0, int z0, int x1, int y1, int z1) {
        return new int[]{x0, y0, z0, x1, y1, z1};
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Every key here is read back by the load constructor; renaming one on only one side makes
        // loads fall back to the tag's default values.
        tag.putInt("Kind", kind);
        tag.putInt("FX", frameX);
        tag.putInt("FZ", frameZ);
        tag.putInt("FR", frameRot);
        tag.putIntArray("P", params);
        tag.putInt("SX", site.x());
        tag.putInt("SY", site.y());
        tag.putInt("SZ", site.z());
        tag.putInt("SR", site.rot());
        tag.putInt("Pal", site.palette().ordinal());
        tag.putBoolean("Ruined", site.ruined());
        tag.putLong("Seed", site.seed());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator cg,
                            RandomSource fallback, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // A fresh brush is made on every call and clipped to chunkBox, because a piece that spans
        // several chunks is post-processed once per chunk.
        CastleBrush b = new CastleBrush(level, chunkBox, fallback, site.palette(), site.ruined(), site.seed(),
                site.x(), site.y(), site.z(), site.rot()).frame(frameX, frameZ, frameRot);
        // Kinds from 20 up belong to the citadel builds.
        if (kind >= 20) {
            CitadelBuilds.build(b, kind, params);
        } else {
            CastleBuilds.build(b, kind, params);
        }
    }
}
