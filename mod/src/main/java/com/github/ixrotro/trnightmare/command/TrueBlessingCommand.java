/*
 * Registers /trueblessing for operators at permission level 2. Grant and revoke share one argument
 * branch built by blessingArgument, where a boolean picks the action, and list reports the
 * blessings held by the runner or a named player. Each blessing name is lowercased and checked
 * against TrueDragonBlessingsTag.ALL before any player is changed. Each target then gets its own
 * success or failure message, and the command result counts the players changed or the blessings
 * held.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin command (OP level 2) that grants, revokes or lists True Dragon blessings. Grants and
 * revokes go through {@link TrueDragonBlessingsTag}.
 */
public final class TrueBlessingCommand {

    private TrueBlessingCommand() {
    }

    /**
     * Without a target, list reports on the runner and fails when the source is not a player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("trueblessing")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("grant").then(blessingArgument(true)))
                .then(Commands.literal("revoke").then(blessingArgument(false)))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx, ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> list(ctx, EntityArgument.getPlayer(ctx, "target")))));
    }

    /** Shared {@code <blessing>} + optional {@code <targets>} tail for grant / revoke. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> blessingArgument(boolean grant) {
        // word() accepts a single unquoted token, and suggestions are drawn from
        // TrueDragonBlessingsTag.ALL.
        return Commands.argument("blessing", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(TrueDragonBlessingsTag.ALL, builder))
                // No explicit target: default to the command runner.
                .executes(ctx -> apply(ctx, List.of(ctx.getSource().getPlayerOrException()), grant))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> apply(ctx, EntityArgument.getPlayers(ctx, "targets"), grant)));
    }

    /**
     * Returns the number of targets whose state actually changed; for example, granting to three
     * players when one already holds the blessing returns 2.
     */
    private static int apply(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets,
                             boolean grant) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();

        // Input is lowercased with the root locale, so any casing matches; this only works because
        // matching is done against lowercase entries in ALL.
        String blessing = StringArgumentType.getString(ctx, "blessing").toLowerCase(Locale.ROOT);
        if (!TrueDragonBlessingsTag.ALL.contains(blessing)) {
            source.sendFailure(Component.translatable("trnightmare.command.trueblessing.unknown", blessing));
            return 0;
        }
        // The display name is built once from the blessing id and shared by every message in the
        // loop.
        Component name = Component.translatable("trnightmare.true_dragon_blessing." + blessing);

        int changed = 0;
        for (ServerPlayer player : targets) {
            boolean ok = grant ? TrueDragonBlessingsTag.grant(player, blessing)
                    : TrueDragonBlessingsTag.revoke(player, blessing);
            if (ok) {
                changed++;
                // Success messages are broadcast to operators, and a line is sent for each changed
                // player.
                source.sendSuccess(() -> Component.translatable(
                        grant ? "trnightmare.command.trueblessing.granted"
                                : "trnightmare.command.trueblessing.revoked",
                        name, player.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            } else {
                // Grant or revoke had no effect for this player.
                source.sendFailure(Component.translatable(
                        grant ? "trnightmare.command.trueblessing.already"
                                : "trnightmare.command.trueblessing.missing",
                        player.getDisplayName(), name));
            }
        }
        return changed;
    }

    /**
     * Walks ALL in its own order and keeps the blessings the player holds, so the list order
     * follows ALL rather than the order of granting.
     */
    private static int list(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        List<String> held = TrueDragonBlessingsTag.ALL.stream()
                .filter(b -> TrueDragonBlessingsTag.has(player, b))
                .toList();
        if (held.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "trnightmare.command.trueblessing.none", player.getDisplayName()), false);
            // Holding nothing is reported as a success message, but the result is 0.
            return 0;
        }
        // Held blessing ids are passed as one comma-joined argument.
        String joined = String.join(", ", held);
        // Not broadcast to other operators, unlike grant and revoke; the result is the number of
        // blessings held.
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "trnightmare.command.trueblessing.list", player.getDisplayName(), joined)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return held.size();
    }
}
