/*
 * Registers an operator-only command that builds a structure start at a chosen block position and
 * writes it into the world. A structure implementing ForcedStructure builds its pieces directly at
 * the position. Any other structure generates normally in the position's chunk, and all its pieces
 * are then shifted onto the position. place rejects an invalid start or a footprint larger than
 * MAX_CHUNKS. It then records the start and per-chunk references in one pass over the footprint,
 * and places the pieces chunk by chunk in a second pass.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.world.structure.ForcedStructure;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceKeyArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * {@code /structure place <structure> [pos]} — builds a {@link StructureStart} for the given
 * structure (using {@link ForcedStructure} directly when the structure implements it), registers
 * it on every chunk it covers and places it chunk by chunk.
 */
public final class StructurePlaceCommand {

    /**
     * Upper bound on the footprint's chunk count, checked before any chunk is loaded or written;
     * for example, 45×45 = 2025 chunks passes but 46×46 = 2116 is rejected.
     */
    private static final int MAX_CHUNKS = 2048;

    /**
     * Thrown by place when the start from either build path reports itself invalid.
     */
    private static final SimpleCommandExceptionType FAILED =
            new SimpleCommandExceptionType(Component.literal("That structure could not be generated, even when forced."));

    /**
     * The two arguments are the measured chunk count and the limit, in that order.
     */
    private static final Dynamic2CommandExceptionType TOO_BIG =
            new Dynamic2CommandExceptionType(
                    (chunks, max) -> Component.literal("That structure spans " + chunks + " chunks (limit " + max + ")."));

    private StructurePlaceCommand() {
    }

    /** {@code /structure place <structure> [pos]}; requires permission level 2. */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // Without a pos argument the runner's position is used, rounded down to the block that
        // contains it.
        return Commands.literal("structure")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("place")
                        .then(Commands.argument("structure", ResourceKeyArgument.key(Registries.STRUCTURE))
                                .executes(ctx -> place(ctx.getSource(), ResourceKeyArgument.getStructure(ctx, "structure"),
                                        BlockPos.containing(ctx.getSource().getPosition())))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> place(ctx.getSource(), ResourceKeyArgument.getStructure(ctx, "structure"),
                                                BlockPosArgument.getBlockPos(ctx, "pos"))))));
    }

    /**
     * Returns 1 on success; every failure is raised as a CommandSyntaxException before any chunk
     * is touched.
     */
    private static int place(CommandSourceStack source,
                             Holder.Reference<Structure> holder, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Structure structure = holder.value();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // A fresh generator seeded from the level's random is used to build pieces, so each run
        // can lay the structure out differently; chunk placement below uses level.getRandom()
        // directly.
        RandomSource random = RandomSource.create(level.getRandom().nextLong());

        StructureStart start = structure instanceof ForcedStructure forced
                ? forcedStart(level, structure, forced, pos, random)
                : shiftedStart(level, structure, generator, pos, random);
        if (!start.isValid()) {
            throw FAILED.create();
        }

        BoundingBox box = start.getBoundingBox();
        // blockToSectionCoord floor-divides by 16, so negative coordinates round toward negative
        // infinity; for example, minX -20 gives chunk -2 and maxX 40 gives chunk 2.
        ChunkPos min = new ChunkPos(SectionPos.blockToSectionCoord(box.minX()), SectionPos.blockToSectionCoord(box.minZ()));
        ChunkPos max = new ChunkPos(SectionPos.blockToSectionCoord(box.maxX()), SectionPos.blockToSectionCoord(box.maxZ()));
        // Both ends are inclusive, so chunk x from -2 to 2 and chunk z from 0 to 3 give 5 × 4 = 20
        // chunks.
        int chunks = (max.x - min.x + 1) * (max.z - min.z + 1);
        if (chunks > MAX_CHUNKS) {
            throw TOO_BIG.create(chunks, MAX_CHUNKS);
        }

        // This is the chunk the start was created for, which is pos's chunk in both build paths,
        // even after shiftedStart has moved the pieces.
        long origin = start.getChunkPos().toLong();
        ChunkPos.rangeClosed(min, max).forEach(cp -> {
            // Loads or generates each covered chunk synchronously, which is why the footprint is
            // capped first.
            ChunkAccess chunk = level.getChunk(cp.x, cp.z);
            // Only the origin chunk stores the start itself, while every covered chunk, the origin
            // included, stores a reference back to the origin.
            if (cp.toLong() == origin) {
                chunk.setStartForStructure(structure, start);
            }
            chunk.addReferenceForStructure(structure, origin);
            // Marks the chunk dirty so the new start and references are written out when the chunk
            // is saved.
            chunk.setUnsaved(true);
        });
        // Place the structure one chunk column at a time over its whole footprint.
        ChunkPos.rangeClosed(min, max).forEach(cp -> start.placeInChunk(
                level, level.structureManager(), generator, level.getRandom(),
                new BoundingBox(cp.getMinBlockX(), level.getMinBuildHeight(), cp.getMinBlockZ(),
                        cp.getMaxBlockX(), level.getMaxBuildHeight(), cp.getMaxBlockZ()),
                cp));

        String id = holder.key().location().toString();
        // Passing true also broadcasts the message to other operators; the reported coordinates
        // are the requested pos, not the structure's bounding box.
        source.sendSuccess(() -> Component.literal("Placed " + id + " at "
                + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " (" + chunks + " chunks)."), true);
        return 1;
    }

    /** Ground-free placement: the structure builds itself at exactly {@code pos}. */
    private static StructureStart forcedStart(ServerLevel level, Structure structure, ForcedStructure forced,
                                              BlockPos pos, RandomSource random) {
        // The pieces come only from ForcedStructure.buildAt, so no biome or terrain check takes
        // part in this path.
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        forced.buildAt(builder, level, pos, random);
        // The start is anchored at pos's chunk with a reference count of 0.
        return new StructureStart(structure, new ChunkPos(pos), 0, builder.build());
    }

    /**
     * Lets the structure generate itself in {@code pos}'s chunk (any biome accepted), then moves
     * every piece so the first piece's centre column lands on {@code pos}, with the ground height
     * found at that centre column shifted to {@code pos}'s y.
     */
    private static StructureStart shiftedStart(ServerLevel level, Structure structure, ChunkGenerator generator,
                                               BlockPos pos, RandomSource random) {
        // The biome predicate accepts every biome, so only the structure's own generation logic
        // can make the start invalid.
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), random.nextLong(),
                new ChunkPos(pos), 0, level, biome -> true);
        // An invalid start is passed back unchanged, and place turns it into FAILED.
        if (!start.isValid()) {
            return start;
        }

        List<StructurePiece> pieces = start.getPieces();
        // The first piece is the anchor; for example, with the anchor's centre at (105, _, 210),
        // ground 63 and pos (100, 70, 200), the offset is (-5, 7, -10).
        BoundingBox anchor = pieces.get(0).getBoundingBox();
        int ax = anchor.getCenter().getX();
        int az = anchor.getCenter().getZ();
        // The ground height is read from the generator's world-generation surface heightmap at the
        // anchor's original column, before any shift, and not from blocks already in the world.
        int ground = generator.getFirstOccupiedHeight(ax, az, Heightmap.Types.WORLD_SURFACE_WG,
                level, level.getChunkSource().randomState());

        int dx = pos.getX() - ax;
        int dy = pos.getY() - ground;
        int dz = pos.getZ() - az;
        // All pieces move by the same offset, so their layout relative to each other is kept.
        for (StructurePiece piece : pieces) {
            piece.move(dx, dy, dz);
        }
        return start;
    }
}
