/*
 * Registers the operator-only /dungeon command tree and sends each subcommand to a handler that
 * picks a target and reports back in chat. Targeting goes through resolve. Inside a dungeon level,
 * DungeonManager gives the instance at the source block. Anywhere else, nearestTower finds a tower
 * structure start, and the tower id built from that start is looked up in the saved DungeonData.
 * enter and prepare work straight from the tower start and its variant. clear, expire, regen and
 * delete go through act or deleteId into apply, which maps the action string to a DungeonManager
 * call.
 */
package com.github.ixrotro.trnightmare.world.dungeon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** {@code /dungeon} administration. In a dungeon level the current instance is targeted by the block
    you stand in; elsewhere the instance bound to the nearest dungeon tower within 100 chunks is targeted. */
public final class DungeonCommand {

    private DungeonCommand() {
    }

    /**
     * Thrown by info, act and deleteId when no instance resolves, including a delete id with no
     * stored record.
     */
    private static final SimpleCommandExceptionType NONE = new SimpleCommandExceptionType(
            Component.literal("No dungeon here or nearby (stand inside one, or near a dungeon tower)."));

    /**
     * Thrown by enter and prepare, which need a tower start itself rather than an already bound
     * instance.
     */
    private static final SimpleCommandExceptionType NO_TOWER = new SimpleCommandExceptionType(
            Component.literal("No dungeon tower found within 100 chunks of you in this dimension."));

    /** The start of the nearest dungeon tower in this level, loading its chunk up to structure starts. */
    private static StructureStart nearestTower(ServerLevel level, BlockPos from) {
        // The search radius is counted in chunks, and a null result means no tower. The found
        // block position is turned into chunk coordinates by the shift right by 4, which floors
        // negatives too: x = -37 gives chunk -3.
        BlockPos found = level.findNearestMapStructure(DungeonRegistry.TOWERS, from, 100, false);
        if (found == null) return null;
        // Loading only to STRUCTURE_STARTS is enough to read the starts without generating
        // terrain. The chunk may hold several starts, so the first valid one whose structure is a
        // DungeonTowerStructure wins.
        for (StructureStart start : level.getChunk(found.getX() >> 4, found.getZ() >> 4,
                ChunkStatus.STRUCTURE_STARTS).getAllStarts().values()) {
            if (start.isValid() && start.getStructure() instanceof DungeonTowerStructure) return start;
        }
        // The located chunk held no valid tower start.
        return null;
    }

    /** The instance targeted from the source position: the instance stood in inside a dungeon level,
        otherwise the instance bound to the nearest tower. */
    private static DungeonInstance resolve(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // The source position is floored to a block, so console or command-block sources target
        // from their own position.
        BlockPos pos = BlockPos.containing(source.getPosition());
        // No tower search happens inside a dungeon level, and the result here may be null if the
        // block lies in no instance.
        if (DungeonManager.isDungeonLevel(level)) return DungeonManager.instanceAt(level, pos);
        StructureStart tower = nearestTower(level, pos);
        if (tower == null) return null;
        // The key is the tower's dimension plus its start chunk packed into a long, the same form
        // DungeonData binds under. It gives null for a tower whose instance was unbound or that
        // was never entered.
        return DungeonData.get(source.getServer()).byTower(DungeonInstance.towerId(level.dimension(),
                tower.getChunkPos().toLong()));
    }

    /**
     * Needs permission level 2. Bare "delete" targets the resolved instance, while "delete <id>"
     * (id at least 1) targets a stored record directly.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("dungeon")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("enter").executes(c -> enter(c.getSource())))
                // Build the dungeon for the nearest tower without teleporting the caller.
                .then(Commands.literal("prepare")
                        .executes(c -> prepare(c.getSource(), false))
                        .then(Commands.literal("full").executes(c -> prepare(c.getSource(), true))))
                .then(Commands.literal("info").executes(c -> info(c.getSource())))
                .then(Commands.literal("list").executes(c -> list(c.getSource())))
                .then(Commands.literal("clear").executes(c -> act(c, "clear")))
                .then(Commands.literal("expire").executes(c -> act(c, "expire")))
                .then(Commands.literal("regen").executes(c -> act(c, "regen")))
                .then(Commands.literal("delete")
                        .executes(c -> act(c, "delete"))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> deleteId(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "id")))));
    }

    private static int enter(CommandSourceStack source) throws CommandSyntaxException {
        // Throws for non-player sources, so enter only works when a player runs it.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();

        StructureStart tower = nearestTower(level, player.blockPosition());
        // nearestTower already checks the structure type; the pattern here is what binds
        // towerStructure so its variant can be read.
        if (tower == null || !(tower.getStructure() instanceof DungeonTowerStructure towerStructure)) throw NO_TOWER.create();

        DungeonInstance instance = DungeonManager.enter(player, level, tower, towerStructure.variant());
        // A null instance is reported as a plain message, not a command error, and the command
        // still returns 1. Example: 0 of 5 floors placed gives "floors built: 0/5. You will be
        // pulled in when floor 1 is ready."
        source.sendSuccess(() -> Component.literal(instance == null
                ? "That tower is sealed or its variant is disabled."
                : "Dungeon #" + instance.id() + " (" + instance.variant().id() + "), floors built: "
                        + instance.placed() + "/" + instance.floors()
                        + (instance.placed() < 1 ? ". You will be pulled in when floor 1 is ready." : ".")), false);
        return 1;
    }

    private static int prepare(CommandSourceStack source, boolean full) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        StructureStart tower = nearestTower(level, BlockPos.containing(source.getPosition()));
        if (tower == null || !(tower.getStructure() instanceof DungeonTowerStructure towerStructure))
            throw NO_TOWER.create();

        // Needs no player, only a source position. full = true asks for every floor rather than
        // the first ones.
        DungeonInstance instance = DungeonManager.prepare(level, tower, towerStructure.variant(), full);
        // Broadcast to other operators (true), unlike enter.
        source.sendSuccess(() -> Component.literal(instance == null
                ? "That tower is sealed or its dungeon dimension is missing."
                : "Dungeon #" + instance.id() + " (" + instance.variant().id() + ") prepared; building "
                        + (full ? "every floor" : "the first floors") + " in the background."), true);
        return 1;
    }

    private static int info(CommandSourceStack source) throws CommandSyntaxException {
        DungeonInstance instance = resolve(source);
        if (instance == null) throw NONE.create();

        MinecraftServer server = source.getServer();
        // Both values are overworld game ticks, and dividing by 20 turns the gap into seconds. The
        // gap is divided first and then clamped at 0, so an overdue timer shows 0: expireAt 12400
        // at time 12000 shows 20s.
        long left = Math.max(0, (instance.expireAt() - server.overworld().getGameTime()) / 20);
        source.sendSuccess(() -> Component.literal("Dungeon #" + instance.id() + " ["
                + instance.variant().id() + "] state " + instance.state()
                + ", floors built " + instance.placed() + "/" + instance.floors()
                + ", deepest reached " + instance.deepest()
                + ", players inside " + DungeonManager.inside(instance).size()
                + (instance.state() == DungeonInstance.State.CLEARED
                        ? ", collapses in " + left + "s" : "")
                + ", region r." + instance.regionX() + "." + instance.regionZ()
                + ", tower " + instance.towerDim().location() + " " + instance.towerExit().toShortString()
                + ", entrance " + instance.arrival().toShortString()), false);

        // List the boss arena pieces of the dungeon's structure start.
        ServerLevel dungeon = server.getLevel(instance.variant().dungeonLevel());
        // Arenas are listed only when the variant's dungeon level exists and the instance is still
        // open.
        if (dungeon != null && instance.open()) {
            StringBuilder arenas = new StringBuilder();
            for (StructurePiece piece : DungeonGenerator.start(dungeon, instance).getPieces()) {
                // Only arena pieces are reported, each as " floor N @ x, y, z;".
                if (piece instanceof DungeonArenaPiece arena) {
                    arenas.append(" floor ").append(arena.floor()).append(" @ ")
                            .append(arena.center().toShortString()).append(";");
                }
            }
            source.sendSuccess(() -> Component.literal("Boss arenas:"
                    + (arenas.isEmpty() ? " none" : arenas)), false);
        }
        return 1;
    }

    private static int list(CommandSourceStack source) {
        int count = 0;
        for (DungeonInstance instance : DungeonData.get(source.getServer()).all()) {
            // DELETED records stay in DungeonData, so they are skipped here and left out of the
            // count.
            if (instance.state() == DungeonInstance.State.DELETED) continue;
            count++;
            source.sendSuccess(() -> Component.literal("#" + instance.id() + " " + instance.variant().id()
                    + " " + instance.state() + " floors " + instance.placed() + "/" + instance.floors()
                    + " tower " + instance.towerDim().location() + " " + instance.towerExit().toShortString()), false);
        }
        // A final copy is needed because the lambda below cannot capture the changing counter.
        final int total = count;
        source.sendSuccess(() -> Component.literal(total + " live dungeon(s)."), false);
        // The number of live instances is returned as the command result.
        return count;
    }

    private static int act(CommandContext<CommandSourceStack> ctx, String action)
            throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        // clear, expire, regen and bare delete all share this positional targeting.
        DungeonInstance instance = resolve(source);
        if (instance == null) throw NONE.create();
        return apply(source, instance, action);
    }

    private static int deleteId(CommandSourceStack source, int id) throws CommandSyntaxException {
        // Looks up by record id regardless of position, so it also reaches instances no longer
        // bound to a tower.
        DungeonInstance instance = DungeonData.get(source.getServer()).get(id);
        if (instance == null) throw NONE.create();
        return apply(source, instance, "delete");
    }

    private static int apply(CommandSourceStack source, DungeonInstance instance, String action) {
        MinecraftServer server = source.getServer();
        String result = switch (action) {
            // clear returns false when the instance is not active, and that outcome is only
            // reported, not thrown.
            case "clear" -> DungeonManager.clear(server, instance)
                    ? "Final boss marked defeated; collapse timer started." : "That dungeon is not active.";
            case "expire" -> { DungeonManager.expire(server, instance);
                               yield "Collapse timer skipped; the dungeon collapses within a second."; }
            // false leaves the tower unsealed so it can build again.
            case "regen" -> { DungeonManager.collapse(server, instance, false);
                              yield "Dungeon #" + instance.id() + " removed; the tower stays open and "
                                      + "builds a fresh dungeon on the next entry."; }
            // "delete" reaches this branch; true also seals the tower.
            default -> { DungeonManager.collapse(server, instance, true);
                         yield "Dungeon #" + instance.id() + " collapsed and its tower sealed. Region "
                                 + "files are deleted once its chunks unload."; }
        };
        // Broadcast to operators, so state changes are visible to others.
        source.sendSuccess(() -> Component.literal(result), true);
        return 1;
    }
}
