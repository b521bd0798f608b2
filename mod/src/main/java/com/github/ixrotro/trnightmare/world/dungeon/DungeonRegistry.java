/*
 * Declares the mod's deferred registers for structure types, structure piece types, structure
 * placement types, blocks and block entity types, plus the holders they create. None of these
 * holders resolve to real objects until register(IEventBus) attaches each register to the mod
 * event bus and the registry events run. The file also builds plain keys for a data-defined
 * structure and a structure tag, and a chunk ticket type.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import java.util.Comparator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the dungeon structure types, pieces, tower placement, gate block and its block entity.
 */
public final class DungeonRegistry {
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "trnightmare");
    public static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "trnightmare");
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENT_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "trnightmare");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("trnightmare");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trnightmare");

    /**
     * The outer lambda is the supplier the register calls; the inner one implements
     * StructureType's single codec() method, so the type simply hands out the structure's codec.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<DungeonStructure>> DUNGEON =
            STRUCTURE_TYPES.register("dungeon", () -> () -> DungeonStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<DungeonTowerStructure>> TOWER =
            STRUCTURE_TYPES.register("dungeon_tower", () -> () -> DungeonTowerStructure.CODEC);

    /**
     * Each piece type is a constructor reference, so the piece class needs a constructor matching
     * the piece loader's arguments in order to be rebuilt from saved chunk data.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ENTRANCE_PIECE =
            PIECE_TYPES.register("dungeon_entrance", () -> DungeonEntrancePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SIGNATURE_PIECE =
            PIECE_TYPES.register("dungeon_signature", () -> DungeonSignaturePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ARENA_PIECE =
            PIECE_TYPES.register("dungeon_arena", () -> DungeonArenaPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> TOWER_PIECE =
            PIECE_TYPES.register("dungeon_tower", () -> DungeonTowerPiece::new);

    /**
     * Same double-lambda pattern as the structure types, exposing the placement's codec.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<DungeonTowerPlacement>> TOWER_PLACEMENT =
            PLACEMENT_TYPES.register("dungeon_tower", () -> () -> DungeonTowerPlacement.CODEC);

    public static final DeferredBlock<DungeonGateBlock> GATE = BLOCKS.register("dungeon_gate", DungeonGateBlock::new);

    /**
     * GATE.get() sits inside the supplier so it is read only during block entity registration,
     * after blocks exist; calling it earlier would fail. Passing null to build means no data fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DungeonGateBlockEntity>> GATE_ENTITY =
            BLOCK_ENTITIES.register("dungeon_gate",
                    () -> BlockEntityType.Builder.of(DungeonGateBlockEntity::new, GATE.get()).build(null));

    /**
     * Only a key: the structure it names comes from data, not from these registers.
     */
    public static final ResourceKey<Structure> DUNGEON_STRUCTURE =
            ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "dungeon/dungeon"));

    /**
     * Which structures count as towers is decided by the tag's data.
     */
    public static final TagKey<Structure> TOWERS =
            TagKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "dungeon_tower"));

    /**
     * The comparator orders tickets at the same level by packed chunk position, so tickets for
     * different chunks stay distinct. No lifespan is given, so tickets persist until removed.
     */
    public static final TicketType<ChunkPos> GENERATION_TICKET =
            TicketType.create("trnightmare_dungeon", Comparator.comparingLong(ChunkPos::toLong));

    private DungeonRegistry() {
    }

    /**
     * Must run while the mod is being constructed, before registry events fire.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        PIECE_TYPES.register(modBus);
        PLACEMENT_TYPES.register(modBus);
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
