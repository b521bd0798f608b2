package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * A structure that can be built on demand at a given position.
 */
public interface ForcedStructure {

    /**
     * Assembles this structure's pieces into {@code pieces} around {@code origin}.
     */
    void buildAt(StructurePiecesBuilder pieces, ServerLevel level, BlockPos origin, RandomSource random);
}
