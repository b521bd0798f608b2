/*
 * Defines a dungeon structure type on top of the labyrinth structure that never picks a spot for
 * itself during world generation and adds no pieces when asked to build at an origin.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.github.ixrotro.trnightmare.world.structure.LabyrinthStructure;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Dungeon structure type built on the labyrinth structure. It never places itself and builds
 * nothing on its own.
 */
public class DungeonStructure extends LabyrinthStructure {

    /**
     * Built from the structure settings alone through simpleCodec, so this type has no
     * configuration beyond its StructureSettings.
     */
    public static final MapCodec<DungeonStructure> CODEC = simpleCodec(DungeonStructure::new);

    public DungeonStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return DungeonRegistry.DUNGEON.get();
    }

    /**
     * Returning empty means world generation never starts this structure on its own.
     */
    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        // Dungeons never self-place.
        return java.util.Optional.empty();
    }

    /**
     * An empty override of the inherited builder, so calling it leaves the builder without new
     * pieces.
     */
    @Override
    public void buildAt(StructurePiecesBuilder builder, ServerLevel level,
                        BlockPos origin, RandomSource random) {
    }
}
