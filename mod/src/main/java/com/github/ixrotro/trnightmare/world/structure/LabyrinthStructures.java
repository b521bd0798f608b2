/*
 * Registers the labyrinth structure type, its four piece types and the tier-theme processor type
 * under the "trnightmare" namespace using NeoForge deferred registers. The holders stay unbound
 * until register(IEventBus) attaches all three registers to the mod event bus and the registry
 * events fire.
 */
package com.github.ixrotro.trnightmare.world.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry holder for the labyrinth world-gen type, its pieces, and the
 * tier-theme block processor.
 */
public final class LabyrinthStructures {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "trnightmare");

    public static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "trnightmare");

    public static final DeferredRegister<StructureProcessorType<?>> PROCESSOR_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "trnightmare");

    /**
     * The double cast through the raw StructureProcessorType lets a lambda stand in for the
     * processor type, whose single method returns LabyrinthThemeProcessor.CODEC.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final DeferredHolder<StructureProcessorType<?>, StructureProcessorType<LabyrinthThemeProcessor>> THEME_PROCESSOR =
            PROCESSOR_TYPES.register("labyrinth_theme", () -> (StructureProcessorType<LabyrinthThemeProcessor>) (StructureProcessorType) () -> LabyrinthThemeProcessor.CODEC);

    /**
     * The outer lambda is the registration supplier, and the inner lambda is the StructureType
     * itself, returning the structure codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<LabyrinthStructure>> LABYRINTH =
            STRUCTURE_TYPES.register("labyrinth", () -> () -> LabyrinthStructure.CODEC);

    /**
     * Each piece type is bound to a constructor reference that rebuilds a saved piece from its
     * serialization context and tag, so the registered name is the key saved piece data refers to.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LABYRINTH_PIECE =
            PIECE_TYPES.register("labyrinth_piece", () -> LabyrinthPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LABYRINTH_CACHE =
            PIECE_TYPES.register("labyrinth_cache", () -> LabyrinthCachePiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LABYRINTH_PARKOUR =
            PIECE_TYPES.register("labyrinth_parkour", () -> LabyrinthParkourPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LABYRINTH_DROP =
            PIECE_TYPES.register("labyrinth_drop", () -> LabyrinthDropPiece::new);

    private LabyrinthStructures() {
    }

    /**
     * Call this once, with the mod bus, during mod construction.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        PIECE_TYPES.register(modBus);
        PROCESSOR_TYPES.register(modBus);
    }
}
