/*
 * Builds the op-only /dragonfactor command, which sets the dragon factor of one or more players
 * through their dragon-factor haki skill instance. The factor word is matched case-insensitively
 * against the DragonFactorElement constants, and the targets default to the caller when none are
 * given. Each target is handled on its own: the skill's changeFactor result picks the message, and
 * only changed players count toward the return value.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DragonFactorHakiSkill;
import com.github.ixrotro.trnightmare.race.dragonrace.DragonRaceBase;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Arrays;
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
 * Admin command that sets a player's dragon factor through the dragon-factor
 * haki skill, reporting each target's outcome.
 */
public final class DragonFactorCommand {

	private DragonFactorCommand() {
	}

	/**
	 * The command needs permission level 2 (LEVEL_GAMEMASTERS). The factor argument accepts any
	 * single word at parse time, and the real check happens in execute.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("dragonfactor")
				.requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("factor", StringArgumentType.word())
						.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(factorNames(), builder))
						.executes(ctx -> execute(ctx,
								List.of(ctx.getSource().getPlayerOrException())))
						.then(Commands.argument("targets", EntityArgument.players())
								.executes(ctx -> execute(ctx,
										EntityArgument.getPlayers(ctx, "targets")))));
	}

	/**
	 * Constant names are lower-cased with Locale.ROOT, so every suggestion turns back into its
	 * constant after execute upper-cases it.
	 */
	private static List<String> factorNames() {
		return Arrays.stream(DragonRaceBase.DragonFactorElement.values())
				.map(e -> e.name().toLowerCase(Locale.ROOT))
				.toList();
	}

	private static int execute(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> targets)
			throws CommandSyntaxException {
		CommandSourceStack source = ctx.getSource();
		String raw = StringArgumentType.getString(ctx, "factor");
		DragonRaceBase.DragonFactorElement factor;
		try {
			// Upper-casing with Locale.ROOT keeps the match independent of the server's default
			// locale. An unknown word returns 0 before any target is touched.
			factor = DragonRaceBase.DragonFactorElement.valueOf(raw.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			source.sendFailure(Component.translatable("trnightmare.command.dragonfactor.unknown", raw));
			return 0;
		}
		// The skill is looked up once, and each target's own instance of it is fetched inside the
		// loop.
		DragonFactorHakiSkill skill = IntrinsicSkills.DRAGON_FACTOR_HAKI.get();
		int changed = 0;
		for (ServerPlayer player : targets) {
			// A target without the skill gets a failure line and is skipped, while the remaining
			// targets are still processed.
			ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
			if (instance == null) {
				source.sendFailure(Component.translatable("trnightmare.command.dragonfactor.no_skill", player.getDisplayName()));
				continue;
			}
			Component factorName = Component.translatable(factor.translationKey())
					.withStyle(factor.color());
			// Only CHANGED increments the count. Every other result reports a failure for that
			// player and leaves the count alone.
			switch (skill.changeFactor(instance, player, factor)) {
				case CHANGED -> {
					changed++;
					// The broadcast flag is true, so other operators and the server log also see
					// successful changes.
					source.sendSuccess(() -> Component.translatable("trnightmare.command.dragonfactor.success",
							player.getDisplayName(), factorName).withStyle(ChatFormatting.AQUA), true);
				}
				case UNCHANGED -> source.sendFailure(
						Component.translatable("trnightmare.command.dragonfactor.unchanged", player.getDisplayName(), factorName));
				case DEATH_DRAGON_LOCKED -> source.sendFailure(
						Component.translatable("trnightmare.command.dragonfactor.death_locked", player.getDisplayName()));
				case CORROSION_RESERVED -> source.sendFailure(
						Component.translatable("trnightmare.command.dragonfactor.corrosion_reserved"));
			}
		}
		// For example, three targets where one lacks the skill, one is already on the factor and
		// one changes give a return of 1.
		return changed;
	}
}
