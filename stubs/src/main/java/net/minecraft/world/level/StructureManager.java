// Stand-in for Minecraft's StructureManager: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();
    public void addStart(StructureStart start) { starts.add(start); }
    public List<StructureStart> startsForStructure(net.minecraft.world.level.ChunkPos chunk, java.util.function.Predicate<Structure> p) {
        List<StructureStart> l = new ArrayList<>(); for (StructureStart s : starts) if (s.isValid() && p.test(s.getStructure()) && s.getBoundingBox().intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), chunk.getMaxBlockZ())) l.add(s); return l;
    }
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : starts) if (s.getStructure() == structure && s.getBoundingBox().isInside(pos)) return s; return StructureStart.INVALID_START;
    }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) { return getStructureAt(pos, structure); }
    public boolean hasAnyStructureAt(BlockPos pos) { for (StructureStart s : starts) if (s.getBoundingBox().isInside(pos)) return true; return false; }
}
