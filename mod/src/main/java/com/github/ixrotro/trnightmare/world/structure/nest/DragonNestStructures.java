/*
 * Registers the nest structure type and piece type under the trnightmare namespace with NeoForge
 * deferred registers; the holders resolve only after register has attached both to an event bus.
 */
package com.github.ixrotro.trnightmare.world.structure.nest;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DragonNestStructures {
    private DragonNestStructures() {
    }

    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "trnightmare");
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "trnightmare");

    public static final DeferredHolder<StructureType<?>, StructureType<DragonNestStructure>> DRAGON_NEST =
            STRUCTURE_TYPES.register("dragon_nest", () -> () -> DragonNestStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> NEST_PIECE =
            PIECE_TYPES.register("dragon_nest_piece", () -> DragonNestPiece::new);

    public static void register(IEventBus bus) {
        STRUCTURE_TYPES.register(bus);
        PIECE_TYPES.register(bus);
    }
}
