/*
 * Builds the op-only /dragonrelation command, which edits a player's stored reputation with one
 * dragon in their Inner World data. The add and set branches share one argument chain, built twice
 * and told apart by a captured flag. apply resolves the target, parses the dragon, requires Inner
 * World, writes the new value, refreshes toggled bonuses, and reports the change as old value ->
 * stored value together with the imprint state read back from storage.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.registry.CommonSkills;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin command for the inner world's Veldanavan reputation.
 *
 * {@code /dragonrelation} op-only:
 *   /dragonrelation add <amount> <dragon> [player]
 *   /dragonrelation set <amount> <dragon> [player]
 */
public final class DragonRelationCommand {

	/**
	 * Unlike the other commands, these messages are literal English text rather than translation
	 * keys.
	 */
	private static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
			new SimpleCommandExceptionType(Component.literal("Player must be online."));

	/**
	 * Used only for suggestions; DragonType.fromCommandName decides which words are accepted.
	 */
	private static final List<String> DRAGON_NAMES = List.of("Veldora", "Velgrynd", "Velzard", "Velgaia");

	private DragonRelationCommand() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("dragonrelation")
				.requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("add").then(buildAmountDragonPlayerChain(true)))
				.then(Commands.literal("set").then(buildAmountDragonPlayerChain(false)));
	}

	/**
	 * Brigadier enforces the amount range of -1,000,000 to 1,000,000 at parse time. If the player
	 * argument is omitted, the caller is the target.
	 */
	private static RequiredArgumentBuilder<CommandSourceStack, Integer> buildAmountDragonPlayerChain(boolean add) {
		return Commands.argument("amount", IntegerArgumentType.integer(-1_000_000, 1_000_000))
				.then(Commands.argument("dragon", StringArgumentType.word())
						.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DRAGON_NAMES, builder))
						.executes(ctx -> apply(ctx, add, null))
						.then(Commands.argument("player", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
										ctx.getSource().getOnlinePlayerNames(), builder))
								.executes(ctx -> apply(ctx, add, StringArgumentType.getString(ctx, "player")))));
	}

	private static int apply(CommandContext<CommandSourceStack> ctx, boolean add, String playerName)
			throws CommandSyntaxException {
		// The target is resolved before the dragon is parsed, so a missing player is reported
		// before an unknown dragon.
		ServerPlayer target = resolveTarget(ctx.getSource(), playerName);

		DragonType type = DragonType.fromCommandName(StringArgumentType.getString(ctx, "dragon"));
		if (type == null) {
			ctx.getSource().sendFailure(Component.literal("Unknown dragon. Use Veldora, Velgrynd, Velzard, or Velgaia.")
					.withStyle(ChatFormatting.RED));
			return 0;
		}

		Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(target).getSkill(CommonSkills.INNER_WORLD.get());
		if (opt.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal(target.getGameProfile().getName() + " does not have Inner World.")
					.withStyle(ChatFormatting.RED));
			return 0;
		}
		ManasSkillInstance instance = opt.get();

		int amount = IntegerArgumentType.getInteger(ctx, "amount");
		int before = InnerWorldDragonData.getRep(instance, type);
		// With add, a value of 80 and an amount of -30 gives 50, and no relation (-1) counts as 0.
		// With set, the stored value is ignored and the new value is the amount itself.
		int after = add ? Math.max(0, before) + amount : amount;
		// Neither branch clamps the result: with add, a value of 10 and an amount of -30 stores
		// -20, and set stores negative amounts as given.
		InnerWorldDragonData.setRep(instance, type, after);
		// Refresh any toggled-on bonuses for the new reputation.
		InnerWorldDragonData.refreshBonusesIfToggled(target, instance);

		// Re-read the stored values after the write.
		final int finalRep = InnerWorldDragonData.getRep(instance, type);
		// The status suffix reports whether a mental image still exists after the write, shown as
		// "(imprinted)" or "(removed)".
		final boolean owned = InnerWorldDragonData.hasMentalImage(instance, type);
		// The old value is printed raw, so "no relation" appears as -1. The broadcast flag is
		// true, so other operators also see the change.
		ctx.getSource().sendSuccess(() -> Component.literal("")
				.append(Component.literal(target.getGameProfile().getName()).withStyle(ChatFormatting.GOLD))
				.append(Component.literal(" — "))
				.append(Component.literal(type.displayName()).withStyle(ChatFormatting.AQUA))
				.append(Component.literal(": "))
				.append(Component.literal(Integer.toString(before)).withStyle(ChatFormatting.GRAY))
				.append(Component.literal(" -> "))
				.append(Component.literal(Integer.toString(finalRep)).withStyle(ChatFormatting.YELLOW))
				.append(Component.literal(owned ? " (imprinted)" : " (removed)")
						.withStyle(owned ? ChatFormatting.GREEN : ChatFormatting.RED)), true);
		return 1;
	}

	/**
	 * A null or blank name targets the caller, which throws for a non-player source. Otherwise the
	 * named player must be online, or PLAYER_NOT_FOUND is thrown.
	 */
	private static ServerPlayer resolveTarget(CommandSourceStack source, String playerName) throws CommandSyntaxException {
		if (playerName == null || playerName.isBlank()) {
			return source.getPlayerOrException();
		}
		ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(playerName);
		if (online == null) {
			throw PLAYER_NOT_FOUND.create();
		}
		return online;
	}
}
