// Stand-in for Minecraft's ChunkAccess: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moving);
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> structuresRefences = new java.util.HashMap<>();
    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.world.level.levelgen.structure.Structure s) { return structureStarts.get(s); }
    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure s, net.minecraft.world.level.levelgen.structure.StructureStart start) { structureStarts.put(s, start); }
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(structureStarts); }
    public void addReferenceForStructure(net.minecraft.world.level.levelgen.structure.Structure s, long ref) { structuresRefences.computeIfAbsent(s, k -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(ref); }
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() { return java.util.Collections.unmodifiableMap(structuresRefences); }
    /**
     * Does nothing in this stub; Minecraft's ChunkAccess records that the chunk needs saving.
     */
    public void setUnsaved(boolean v) {}
}
