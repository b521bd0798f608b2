/*
 * Registers the castle and void citadel structure types and the one shared piece type under the
 * "trnightmare" namespace. register must be called with the mod event bus before any castle is
 * generated or loaded, because CastlePiece calls CASTLE_PIECE.get() in both constructors.
 */
package com.github.ixrotro.trnightmare.world.structure.castle;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Structure type and piece type registrations for the castle and the void citadel.
 */
public final class CastleStructures {
    private CastleStructures() {}

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "trnightmare");

    public static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "trnightmare");

    /**
     * StructureType has a single codec() method, so the inner lambda is the type and simply
     * returns the structure's codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<CastleStructure>> CASTLE =
            STRUCTURE_TYPES.register("castle", () -> () -> CastleStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<VoidCitadelStructure>> VOID_CITADEL =
            STRUCTURE_TYPES.register("void_citadel", () -> () -> VoidCitadelStructure.CODEC);

    /**
     * The piece type's load method is the CastlePiece (context, tag) constructor; the citadel has
     * no piece type of its own here.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CASTLE_PIECE =
            PIECE_TYPES.register("castle_piece", () -> CastlePiece::new);

    public static void register(IEventBus bus) {
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
