/*
 * Builds the operator-only {@code /worldraid} command tree (permission level 2) and sends each
 * subcommand to a handler that calls into WorldRaids and reports the outcome. The start branches
 * read a faction word or "random", an optional tier from 0 to 5 and, for calamities, an optional
 * block position; a missing tier becomes 0 and a missing position null. Each handler's return
 * value is the command result: 0 on failure, otherwise 1, the number of stopped events or the
 * number of status lines. Start, stop, skip and roll messages are also broadcast to other
 * operators (second sendSuccess argument true); status and schedule lines go only to the caller.
 */
package com.github.ixrotro.trnightmare.feature.worldraid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /worldraid} - start, stop, inspect, skip, schedule and roll world raids.
 */
public final class WorldRaidCommand {

    /**
     * "random" plus the known faction keys.
     */
    private static final SuggestionProvider<CommandSourceStack> FACTIONS = (ctx, builder) -> {
        // "random" is listed first, then each faction key in enum order. The faction argument is a
        // free word, so a value not in this list still parses and is rejected later in faction().
        List<String> keys = new ArrayList<>();
        keys.add("random");
        for (WorldRaidFaction faction : WorldRaidFaction.values()) keys.add(faction.key());
        return SharedSuggestionProvider.suggest(keys, builder);
    };

    private WorldRaidCommand() {
    }

    /**
     * Only returns the builder; the caller must hand it to the dispatcher for the command to
     * exist.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // Each optional argument is a child node with its own executes, so "start calamity
        // <faction>", "... <faction> <tier>" and "... <faction> <tier> <pos>" all run; a position
        // cannot be given without a tier.
        return Commands.literal("worldraid")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("start")
                        .then(Commands.literal("calamity")
                                .then(Commands.argument("faction", StringArgumentType.word()).suggests(FACTIONS)
                                        .executes(ctx -> startCalamity(ctx, 0, null))
                                        .then(Commands.argument("tier", IntegerArgumentType.integer(0, 5))
                                                .executes(ctx -> startCalamity(ctx, IntegerArgumentType.getInteger(ctx, "tier"), null))
                                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                        .executes(ctx -> startCalamity(ctx, IntegerArgumentType.getInteger(ctx, "tier"), BlockPosArgument.getBlockPos(ctx, "pos")))))))
                        .then(Commands.literal("night")
                                .then(Commands.argument("faction", StringArgumentType.word()).suggests(FACTIONS)
                                        .executes(ctx -> startNight(ctx, 0))
                                        .then(Commands.argument("tier", IntegerArgumentType.integer(0, 5))
                                                .executes(ctx -> startNight(ctx, IntegerArgumentType.getInteger(ctx, "tier")))))))
                .then(Commands.literal("stop").executes(WorldRaidCommand::stop))
                .then(Commands.literal("status").executes(WorldRaidCommand::status))
                .then(Commands.literal("skip").executes(WorldRaidCommand::skip))
                .then(Commands.literal("schedule").executes(WorldRaidCommand::schedule))
                .then(Commands.literal("roll")
                        .then(Commands.literal("calamity").executes(ctx -> {
                            // The roll message is always sent as a success and the command always
                            // returns 1, whatever the roll produced.
                            Component msg = WorldRaids.rollCalamity(ctx.getSource().getServer(), true);
                            ctx.getSource().sendSuccess(() -> msg, true);
                            return 1;
                        }))
                        .then(Commands.literal("night").executes(ctx -> {
                            // The night roll receives the caller's level, so it concerns the
                            // dimension the command is run from.
                            Component msg = WorldRaids.rollNight(ctx.getSource().getServer(), ctx.getSource().getLevel(), true);
                            ctx.getSource().sendSuccess(() -> msg, true);
                            return 1;
                        })));
    }

    /** The faction argument; {@code ok[0]} is false when it names no known faction. {@code null} faction means "random". */
    @Nullable
    private static WorldRaidFaction faction(CommandContext<CommandSourceStack> ctx, boolean[] ok) {
        // Only "random" is matched here, ignoring case; any other word goes to
        // WorldRaidFaction.byKey, and a null result sets ok[0] to false.
        String key = StringArgumentType.getString(ctx, "faction");
        if ("random".equalsIgnoreCase(key)) {
            ok[0] = true;
            return null;
        }
        WorldRaidFaction f = WorldRaidFaction.byKey(key);
        ok[0] = f != null;
        return f;
    }

    private static int startCalamity(CommandContext<CommandSourceStack> ctx, int tier, @Nullable BlockPos pos) {
        // The one-element array is a second return value: a null faction already means "random",
        // so null cannot also signal an unknown key.
        boolean[] ok = new boolean[1];
        WorldRaidFaction faction = faction(ctx, ok);
        if (!ok[0]) {
            // The typed word is echoed back unchanged, and nothing has been started at this point.
            ctx.getSource().sendFailure(Component.translatable("trnightmare.worldraid.cmd.unknown_faction",
                    StringArgumentType.getString(ctx, "faction")));
            return 0;
        }
        ServerLevel level = ctx.getSource().getLevel();
        // A null pos is passed through, so WorldRaids chooses the centre; the Result carries
        // either the started event or an error.
        WorldRaids.Result result = WorldRaids.startCalamity(ctx.getSource().getServer(), faction, tier, level, pos, false);
        if (result.event() == null) {
            // A missing error message falls back to "?", so a failure always prints some text.
            ctx.getSource().sendFailure(result.error() == null ? Component.literal("?") : result.error());
            return 0;
        }
        WorldRaidEvent e = result.event();
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.worldraid.cmd.started_calamity",
                WorldRaids.factionName(e.faction), WorldRaids.tierName(e.tier), e.center.getX(), e.center.getZ(), e.beast)
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int startNight(CommandContext<CommandSourceStack> ctx, int tier) {
        boolean[] ok = new boolean[1];
        WorldRaidFaction faction = faction(ctx, ok);
        if (!ok[0]) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.worldraid.cmd.unknown_faction",
                    StringArgumentType.getString(ctx, "faction")));
            return 0;
        }
        // Night raids take no position; the caller's level is passed in its place.
        WorldRaids.Result result = WorldRaids.startNight(ctx.getSource().getServer(), faction, tier, ctx.getSource().getLevel(), false);
        if (result.event() == null) {
            ctx.getSource().sendFailure(result.error() == null ? Component.literal("?") : result.error());
            return 0;
        }
        WorldRaidEvent e = result.event();
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.worldraid.cmd.started_night",
                WorldRaids.factionName(e.faction), WorldRaids.tierName(e.tier), WorldRaids.dimensionName(e.dimension))
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        // stopAll returns how many events it ended; zero means nothing was running, which is
        // reported as a failure with result 0.
        int n = WorldRaids.stopAll(ctx.getSource().getServer());
        if (n == 0) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.worldraid.cmd.none"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.worldraid.cmd.stopped", n), true);
        // Returning the count lets callers such as command blocks see how many events stopped.
        return n;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Each status line is sent as its own message, and the result is the number of lines.
        List<Component> lines = WorldRaids.status(ctx.getSource().getServer());
        if (lines.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.worldraid.cmd.none"), false);
            return 0;
        }
        for (Component line : lines) ctx.getSource().sendSuccess(() -> line, false);
        return lines.size();
    }

    private static int skip(CommandContext<CommandSourceStack> ctx) {
        // A false return is reported with the same "none" message as an empty stop.
        if (!WorldRaids.skip(ctx.getSource().getServer())) {
            ctx.getSource().sendFailure(Component.translatable("trnightmare.worldraid.cmd.none"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.worldraid.cmd.skipped"), true);
        return 1;
    }

    private static int schedule(CommandContext<CommandSourceStack> ctx) {
        // Always returns 1, even when scheduleInfo gives no lines.
        for (Component line : WorldRaids.scheduleInfo(ctx.getSource().getServer()))
            ctx.getSource().sendSuccess(() -> line, false);
        return 1;
    }
}
