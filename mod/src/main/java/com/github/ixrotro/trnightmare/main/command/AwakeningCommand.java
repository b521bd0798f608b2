/*
 * Builds two Brigadier command trees for god awakenings: a check that prints the caller's progress
 * toward EvilGod or HolyGod, and an operator-only forceAwaken for a chosen player. Both executors
 * pass the typed word to GodAwakeningHelper. A force awaken the helper accepts is followed by
 * granting the awakening slot.
 */
package com.github.ixrotro.trnightmare.main.command;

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
	 * These names only feed tab completion, and the word argument accepts any text, so each
	 * executor relies on GodAwakeningHelper to reject unknown types.
	 */
	private static final String[] AWAKENING_TYPES = {"EvilGod", "HolyGod"};

	private AwakeningCommand() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> awaken() {
		// There is no requires() on this tree, so any source can reach check, but
		// getPlayerOrException turns a console or command block into a command error.
		return Commands.literal("awaken")
				.then(Commands.literal("check")
						.then(Commands.argument("awakening", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(AWAKENING_TYPES, builder))
								.executes(ctx -> check(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "awakening")))));
	}

	public static LiteralArgumentBuilder<CommandSourceStack> awakening() {
		// Permission level 2 gates the whole subtree, so only operators can run forceAwaken.
		return Commands.literal("awakening")
				.requires(src -> src.hasPermission(2))
				.then(Commands.literal("forceAwaken")
						.then(Commands.argument("player", EntityArgument.player())
								.then(Commands.argument("awakening", StringArgumentType.word())
										.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(AWAKENING_TYPES, builder))
										.executes(ctx -> forceAwaken(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "awakening"))))));
	}

	private static int check(ServerPlayer player, String awakening) {
		for (Component line : GodAwakeningHelper.progress(player, awakening)) {
			player.sendSystemMessage(line);
		}
		// Progress lines are sent even for an unknown type, but the result is 1 only for a
		// recognised type, so 'awaken check Foo' returns 0.
		return GodAwakeningHelper.isAwakeningType(awakening) ? 1 : 0;
	}

	private static int forceAwaken(CommandSourceStack source, ServerPlayer player, String awakening) {
		if (!GodAwakeningHelper.forceAwaken(player, awakening)) {
			source.sendFailure(Component.literal("Unknown awakening type. Use EvilGod or HolyGod."));
			return 0;
		}
		// The slot is granted only after the helper accepts the type, so a rejected type changes
		// nothing here.
		UltimateSlotHelper.grantAwakeningSlot(player);
		source.sendSuccess(() -> Component.literal("Force awakened " + player.getGameProfile().getName() + " as " + awakening + ".").withStyle(ChatFormatting.GOLD), true);
		return 1;
	}
}
