/*
 * Registers `/spellcraft` with `open`, `points` and `reset` subcommands, each acting on players
 * through SpellcraftService and then calling sync. `open` syncs with true, which opens the GUI,
 * while `points` and `reset` change stored state first and then sync with false. `points` and
 * `reset` report each player separately and return the number of targets as the command result.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftData;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /spellcraft} commands.
 *
 * <p>{@code open} syncs and opens the spell-crafting GUI for players who have the skill, or for
 * sources with permission level 2. {@code points} and {@code reset} require permission level 2.
 */
public final class SpellcraftCommand {
    private SpellcraftCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("spellcraft")
                .then(Commands.literal("open").executes(ctx -> {
                    // This throws for non-player sources such as the console, so `open` can only
                    // be run by a player.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Access needs either the skill or permission level 2; only a caller lacking
                    // both is refused.
                    if (!SpellcraftService.hasSpellcraft(player) && !ctx.getSource().hasPermission(2)) {
                        ctx.getSource().sendFailure(Component.translatable("trnightmare.spellcraft.command.no_skill"));
                        return 0;
                    }
                    SpellcraftService.sync(player, true);
                    return 1;
                }))
                .then(Commands.literal("points")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                .executes(ctx -> points(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), IntegerArgumentType.getInteger(ctx, "amount")))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> points(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("reset")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> reset(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))));
    }

    /**
     * Adds the points, then syncs so the client sees the change. The total is read from
     * SpellcraftData afterwards, so the message shows the value after the addition.
     */
    private static int points(CommandSourceStack source, Collection<ServerPlayer> targets, int amount) {
        for (ServerPlayer player : targets) {
            SpellcraftService.addPoints(player, amount);
            SpellcraftService.sync(player, false);
            int total = SpellcraftData.get(player).points;
            // Broadcasts to operators, with one message per affected player.
            source.sendSuccess(() -> Component.translatable("trnightmare.spellcraft.command.points", amount, player.getDisplayName(), total)
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return targets.size();
    }

    /**
     * Resets each target and syncs without opening the GUI; the result is the number of players
     * affected.
     */
    private static int reset(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            SpellcraftService.reset(player);
            SpellcraftService.sync(player, false);
            source.sendSuccess(() -> Component.translatable("trnightmare.spellcraft.command.reset", player.getDisplayName())
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return targets.size();
    }
}
