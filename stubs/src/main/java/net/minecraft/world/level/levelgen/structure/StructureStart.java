// Stand-in for Minecraft's StructureStart: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure; private final PiecesContainer pieceContainer; private final ChunkPos chunkPos; private int references; private BoundingBox cachedBoundingBox;
    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) { this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieceContainer = pieces; }
    public BoundingBox getBoundingBox() { if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.calculateBoundingBox(); return cachedBoundingBox; }
    public void placeInChunk(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource random, BoundingBox box, ChunkPos chunk) {
        if (pieceContainer.isEmpty()) return;
        // The pivot is the first piece's full centre here, unlike Minecraft, which uses that
        // centre's X and Z with the box's minimum Y.
        BlockPos pivot = pieceContainer.pieces().get(0).getBoundingBox().getCenter();
        // Minecraft then calls the structure's afterPlace hook; this stub does not.
        for (StructurePiece p : pieceContainer.pieces()) if (p.getBoundingBox().intersects(box)) p.postProcess(level, sm, gen, random, box, chunk, pivot);
    }
    public CompoundTag createTag(StructurePieceSerializationContext ctx, ChunkPos chunk) {
        CompoundTag t = new CompoundTag(); if (!isValid()) { t.putString("id", "INVALID"); return t; }
        t.putInt("ChunkX", chunk.x); t.putInt("ChunkZ", chunk.z); t.putInt("references", references); t.put("Children", pieceContainer.save(ctx)); return t;
    }
    public boolean isValid() { return !pieceContainer.isEmpty(); }
    public ChunkPos getChunkPos() { return chunkPos; }
    public Structure getStructure() { return structure; }
    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
}
