/*
 * Builds the "UltimateSlot" command, a thin layer over UltimateSlotHelper. "check" reports the
 * caller's own slot count next to how many ultimate skills they have learned. "add" and "remove"
 * change a chosen player's slot count by 1 by default, or by an explicit amount from 1 to 100.
 * Only the add and remove branches require permission level 2, and their messages are broadcast to
 * admins.
 */
package com.github.ixrotro.trnightmare.main.command;

import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class UltimateSlotCommand {

    private UltimateSlotCommand() {
    }

    /**
     * "check" has no permission requirement but uses getPlayerOrException, so it fails for
     * non-player sources such as the console. The argument bounds from IntegerArgumentType stop 0,
     * negative or over-100 amounts before any handler runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("UltimateSlot")
                .then(Commands.literal("check")
                        .executes(ctx -> check(ctx.getSource(), ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("add")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), 1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> add(
                                                ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"),
                                                IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("remove")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), 1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> remove(
                                                ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"),
                                                IntegerArgumentType.getInteger(ctx, "amount"))))));
    }

    /**
     * Reads the two counts separately and prints them side by side, without comparing them. It
     * returns 1.
     */
    private static int check(CommandSourceStack source, ServerPlayer player) {
        int slots = UltimateSlotHelper.getSlotCount(player);
        int current = UltimateSlotHelper.getCurrentUltimateCount(player);

        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                        + " has " + slots + " ultimate slot(s) and "
                        + current + " ultimate skill(s) learned")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * The message repeats the requested amount, not a resulting total. It is sent after addSlots
     * returns, so an exception from the helper stops the message.
     */
    private static int add(CommandSourceStack source, ServerPlayer target, int amount) {
        UltimateSlotHelper.addSlots(target, amount);
        source.sendSuccess(() -> Component.literal("Granted " + amount
                        + " ultimate slot(s) to " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Mirrors add. The message states the requested amount, and this method does not read back how
     * many slots remain afterward.
     */
    private static int remove(CommandSourceStack source, ServerPlayer target, int amount) {
        UltimateSlotHelper.removeSlots(target, amount);
        source.sendSuccess(() -> Component.literal("Removed " + amount
                        + " ultimate slot(s) from " + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }
}
