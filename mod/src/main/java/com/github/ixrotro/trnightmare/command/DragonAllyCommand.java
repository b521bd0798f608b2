/*
 * Builds the /dragonally command tree, which lets the calling player add, remove, list or clear
 * entries in their own ally set held by DragonAllies. Each branch resolves the owner with
 * getPlayerOrException, so a console or command-block source gets a command error instead of an
 * owner. Add and remove return 1 only when the set actually changed and 0 otherwise, list returns
 * the ally count, and clear always returns 1.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.dragon.DragonAllies;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DragonAllyCommand {

	private DragonAllyCommand() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("dragonally")
				.then(Commands.literal("add")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> {
									ServerPlayer owner = ctx.getSource().getPlayerOrException();
									ServerPlayer ally = EntityArgument.getPlayer(ctx, "player");
									// Identity comparison is enough here: when the player names
									// themselves, both lookups resolve to the same player object,
									// so self-alliance is rejected before DragonAllies is touched.
									if (ally == owner) {
										ctx.getSource().sendFailure(Component.translatable("trnightmare.dragonally.self"));
										return 0;
									}
									// A false result from add selects the "already" message and a
									// 0 return, so a no-op can be told apart from a real change.
									boolean added = DragonAllies.add(owner, ally.getUUID());
									ctx.getSource().sendSuccess(() -> Component.translatable(
											added ? "trnightmare.dragonally.added" : "trnightmare.dragonally.already",
											ally.getDisplayName()), false);
									return added ? 1 : 0;
								})))
				.then(Commands.literal("remove")
						.then(Commands.argument("player", EntityArgument.player())
								.executes(ctx -> {
									ServerPlayer owner = ctx.getSource().getPlayerOrException();
									ServerPlayer ally = EntityArgument.getPlayer(ctx, "player");
									// EntityArgument.player only matches online players, so an
									// ally who is offline cannot be named here; clear is the only
									// branch that can drop them.
									boolean removed = DragonAllies.remove(owner, ally.getUUID());
									ctx.getSource().sendSuccess(() -> Component.translatable(
											removed ? "trnightmare.dragonally.removed" : "trnightmare.dragonally.missing",
											ally.getDisplayName()), false);
									return removed ? 1 : 0;
								})))
				.then(Commands.literal("list")
						.executes(ctx -> list(ctx.getSource())))
				.then(Commands.literal("clear")
						.executes(ctx -> {
							// Success is reported and 1 returned even when the owner had no allies
							// to clear.
							DragonAllies.clear(ctx.getSource().getPlayerOrException());
							ctx.getSource().sendSuccess(() -> Component.translatable("trnightmare.dragonally.cleared"), false);
							return 1;
						}));
	}

	/**
	 * Online allies are shown by profile name and offline ones by raw UUID string, joined with ",
	 * "; for example one online ally named Alex and one offline ally gives "Alex, " followed by
	 * that ally's UUID, and a return of 2.
	 */
	private static int list(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer owner = source.getPlayerOrException();
		Set<UUID> allies = DragonAllies.of(owner);
		if (allies.isEmpty()) {
			source.sendSuccess(() -> Component.translatable("trnightmare.dragonally.none"), false);
			return 0;
		}
		StringBuilder names = new StringBuilder();
		for (UUID id : allies) {
			ServerPlayer online = source.getServer().getPlayerList().getPlayer(id);
			// The separator is added only before the second and later entries, so the list never
			// starts with a comma.
			if (!names.isEmpty()) {
				names.append(", ");
			}
			names.append(online != null ? online.getGameProfile().getName() : id.toString());
		}
		// Copied into a local so the message lambda captures a fixed string.
		String list = names.toString();
		source.sendSuccess(() -> Component.translatable("trnightmare.dragonally.list", list), false);
		return allies.size();
	}
}
