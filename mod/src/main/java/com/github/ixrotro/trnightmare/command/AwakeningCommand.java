/*
 * Builds two Brigadier command trees for god awakenings: a player-run /awaken check that prints
 * progress, and an operator-only /awakening forceAwaken that applies an awakening to a chosen
 * player. Both take a single-word type argument whose suggestions come from AWAKENING_TYPES, but
 * any word is accepted and passed to GodAwakeningHelper, which decides whether it names a real
 * type. The builders only return trees, which take effect once registered with a command
 * dispatcher.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.util.GodAwakeningHelper;
import com.github.ixrotro.trnightmare.util.UltimateSlotHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class AwakeningCommand {

    /**
     * Used only for tab completion; a typed value is never checked against this list here.
     */
    private static final String[] AWAKENING_TYPES = {"EvilGod", "HolyGod"};

    private AwakeningCommand() {
    }

    /** Public query: /awaken check <type> */
    public static LiteralArgumentBuilder<CommandSourceStack> awaken() {
        return Commands.literal("awaken")
                .then(Commands.literal("check")
                        .then(Commands.argument("awakening", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(AWAKENING_TYPES, builder))
                                .executes(ctx -> check(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "awakening")))));
    }

    /** Op-locked: /awakening forceAwaken <player> <type> */
    public static LiteralArgumentBuilder<CommandSourceStack> awakening() {
        return Commands.literal("awakening")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("forceAwaken")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("awakening", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(AWAKENING_TYPES, builder))
                                        .executes(ctx -> forceAwaken(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "awakening"))))));
    }

    /**
     * Sends every progress line before judging the type, so an unknown type still gets whatever
     * lines progress returns. The result is 1 only for a known type, which lets command blocks and
     * chained commands tell the two cases apart.
     */
    private static int check(final ServerPlayer player, final String awakening) {
        for (final Component line : GodAwakeningHelper.progress(player, awakening)) {
            player.sendSystemMessage(line);
        }
        return GodAwakeningHelper.isAwakeningType(awakening) ? 1 : 0;
    }

    private static int forceAwaken(final CommandSourceStack source, final ServerPlayer target, final String awakening) {
        // The helper's false result covers an unrecognised type, and it returns 0 before any slot
        // is granted.
        if (!GodAwakeningHelper.forceAwaken(target, awakening)) {
            source.sendFailure(Component.literal("Unknown awakening type. Use EvilGod or HolyGod."));
            return 0;
        }
        // The slot is granted only after the awakening succeeds, so a failed call leaves the
        // target's slots unchanged.
        UltimateSlotHelper.grantAwakeningSlot(target);
        // The true flag also relays this message to other operators and the server log, not just
        // the sender.
        source.sendSuccess(() -> Component.literal("Force awakened " + target.getGameProfile().getName()
                + " as " + awakening + ".")
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
