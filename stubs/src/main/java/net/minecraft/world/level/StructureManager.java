// Stand-in for Minecraft's StructureManager: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : starts) if (s.getStructure() == structure && s.getBoundingBox().isInside(pos)) return s; return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return getStructureAt(pos, structure); }
    public StructureStart getStructureWithPieceAt(BlockPos pos, java.util.function.Predicate<net.minecraft.core.Holder<Structure>> p) {
        for (StructureStart s : starts) if (s.getStructure() != null && p.test(net.minecraft.core.Holder.direct(s.getStructure())) && s.getBoundingBox().isInside(pos)) for (var piece : s.getPieces()) if (piece.getBoundingBox().isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, net.minecraft.tags.TagKey<Structure> tag) { return getStructureWithPieceAt(pos, h -> h.is(tag)); }
    public java.util.Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllStructuresAt(BlockPos pos) {
        java.util.Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> m = new java.util.HashMap<>();
        for (StructureStart s : starts) if (s.getStructure() != null && s.getBoundingBox().isInside(pos)) m.computeIfAbsent(s.getStructure(), k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(s.getChunkPos().toLong());
        return m;
    }
}
