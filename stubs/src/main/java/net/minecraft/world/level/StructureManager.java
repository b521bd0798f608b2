// Stand-in for Minecraft's StructureManager: the structures of one level, found through its chunks' structure
// references and the starts those references point at.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final Level level;
    public StructureManager(Level level) { this.level = level; }
    /** The valid starts that pos's chunk references and whose bounds hold pos. */
    private List<StructureStart> startsAt(BlockPos pos) {
        List<StructureStart> starts = new ArrayList<>();
        for (var refs : getAllStructuresAt(pos).entrySet()) for (long at : refs.getValue()) {
            StructureStart s = level.getChunk(ChunkPos.getX(at), ChunkPos.getZ(at)).getStartForStructure(refs.getKey());
            if (s != null && s.isValid() && s.getBoundingBox().isInside(pos)) starts.add(s);
        }
        return starts;
    }
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : startsAt(pos)) if (s.getStructure() == structure) return s; return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return getStructureAt(pos, structure); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, java.util.function.Predicate<net.minecraft.core.Holder<Structure>> p) {
        var structures = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        for (StructureStart s : startsAt(pos)) if (p.test(structures.wrapAsHolder(s.getStructure()))) for (var piece : s.getPieces()) if (piece.getBoundingBox().isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, net.minecraft.tags.TagKey<Structure> tag) { return getStructureWithPieceAt(pos, h -> h.is(tag)); }
    /** Every structure pos's chunk references, with the chunks of its starts. */
    public java.util.Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllStructuresAt(BlockPos pos) { return level.getChunkAt(pos).getAllReferences(); }
}
