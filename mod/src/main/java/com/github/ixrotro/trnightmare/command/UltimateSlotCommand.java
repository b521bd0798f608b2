/*
 * Registers /UltimateSlot with three subcommands, and only "check" is open to all sources. "check"
 * reports the executing player's slot count and learned ultimate count through UltimateSlotHelper.
 * "add" and "remove" need permission level 2 and change the slots of a chosen online player. Their
 * amount defaults to 1 when omitted and is limited to 1 through 100 by the integer argument.
 */
package com.github.ixrotro.trnightmare.command;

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
    private UltimateSlotCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // "check" has no permission requirement and always targets the sender.
        // getPlayerOrException makes it fail when run from a non-player source such as the
        // console.
        return Commands.literal("UltimateSlot")
                .then(Commands.literal("check")
                        .executes(ctx -> check(ctx.getSource(), ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("add")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), 1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> add(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                                IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("remove")
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"), 1))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> remove(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                                IntegerArgumentType.getInteger(ctx, "amount"))))));
    }

    /**
     * Reads both counts independently and reports them side by side without comparing them. It
     * always returns 1.
     */
    private static int check(CommandSourceStack source, ServerPlayer player) {
        int slots = UltimateSlotHelper.getSlotCount(player);
        int current = UltimateSlotHelper.getCurrentUltimateCount(player);
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " has " + slots
                + " ultimate slot(s) and " + current + " ultimate skill(s) learned")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * The message echoes the requested amount rather than a value read back from
     * UltimateSlotHelper. The true flag broadcasts the grant to other operators.
     */
    private static int add(CommandSourceStack source, ServerPlayer target, int amount) {
        UltimateSlotHelper.addSlots(target, amount);
        source.sendSuccess(() -> Component.literal("Granted " + amount + " ultimate slot(s) to "
                + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Like add, it reports the requested amount and not the resulting slot count. It always
     * returns 1 once removeSlots returns.
     */
    private static int remove(CommandSourceStack source, ServerPlayer target, int amount) {
        UltimateSlotHelper.removeSlots(target, amount);
        source.sendSuccess(() -> Component.literal("Removed " + amount + " ultimate slot(s) from "
                + target.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }
}
